/*
 * Stores the app's cartoon data in four SQLite tables: collections (imanhua_collections), reading
 * history (imanhua_read_records), one progress row per downloaded chapter (imanhua_downloadinfo)
 * and one row per page URL to fetch (imanhua_download_task). Each method either maps model objects
 * to ContentValues or maps cursor rows back to model objects. Rows are picked by cid, by cid and
 * chapter, or by task id. A chapter download keeps a page counter pos against total in
 * imanhua_downloadinfo, and incrementDownloadInfoPos marks the row finished when the last page is
 * counted. The pause and wait methods change status in bulk for the whole table, one cid or one
 * chapter.
 */
package com.allebex.imanhua.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.allebex.imanhua.Constants;
import com.allebex.imanhua.models.CartoonChapterItem;
import com.allebex.imanhua.models.CartoonItem;
import com.allebex.imanhua.models.ChapterItem;
import com.allebex.imanhua.models.CollectionItem;
import com.allebex.imanhua.models.DownloadInfoItem;
import com.allebex.imanhua.models.DownloadTaskItem;
import com.allebex.imanhua.models.ReadRecordItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 数据库管理类
 */
public class DatabaseManager {

    /**
     * Every public method is synchronized, opens the database through this helper and closes it
     * again before returning, so no database or cursor outlives a call. In the download tables,
     * status holds the Constants.DOWNLOAD_STATE_* codes: rows in imanhua_downloadinfo start at 0,
     * 2 is waiting, 3 is paused and 4 is finished. Rows at 4 are left out of every pause and wait
     * change.
     */
    private DBOpenHelper dbOpenHelper;
    /**
     * Set by the first getInstance call and never reset in this class, so every later getInstance
     * call returns this same manager.
     */
    private static DatabaseManager instance = null;

    /**
     * Each manager gets its own DBOpenHelper. The data methods lock on the manager object itself,
     * so a manager built here directly does not share a lock with the one from getInstance.
     */
    public DatabaseManager(Context context) {
        dbOpenHelper = new DBOpenHelper(context);
    }

    /**
     * Returns the shared manager and creates it on the first call. The context argument is only
     * used on that first call; later calls ignore it.
     */
    public static DatabaseManager getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseManager(context);
        }
        return instance;
    }

    //========================================================================
    //      关于 imanhua_collections 的操作
    //========================================================================

    /**
     * 功能：插入收藏
     */
    public synchronized boolean insertCollection(CollectionItem collect) {
        // Every cartoon column comes from the nested CartoonItem, so collect.getCartoonItem() must
        // be non-null and must carry a pubdate for the formatting below.
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("cid", collect.getCartoonItem().getId());
        values.put("chapter", collect.getChapter());
        values.put("page", collect.getPage());
        values.put("title", collect.getCartoonItem().getTitle());
        values.put("litpic", collect.getCartoonItem().getLitpic());
        values.put("writer", collect.getCartoonItem().getWriter());
        // The publish date is stored as text with both date and time. findCollectionByCid reads it
        // back with a date-only pattern.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String pubdate = formatter.format(collect.getCartoonItem().getPubdate());
        values.put("pubdate", pubdate);
        values.put("click", collect.getCartoonItem().getClick());
        values.put("description", collect.getCartoonItem().getDescription());
        values.put("status", collect.getCartoonItem().getStatus());
        values.put("area", collect.getCartoonItem().getArea());
        values.put("lastchapter", collect.getCartoonItem().getLastchapter());
        values.put("topcate", collect.getCartoonItem().getTopcate());
        values.put("litpic2", collect.getCartoonItem().getLitpic2());
        values.put("star1", collect.getCartoonItem().getStar1());
        values.put("star2", collect.getCartoonItem().getStar2());
        values.put("star3", collect.getCartoonItem().getStar3());
        values.put("star4", collect.getCartoonItem().getStar4());
        values.put("star5", collect.getCartoonItem().getStar5());
        values.put("star", collect.getCartoonItem().getStar());
        values.put("type", collect.getCartoonItem().getType());
        values.put("readchaptertitle", collect.getReadItemTitle());
        // db.insert returns the new row id, or -1 when the insert fails, so count > 0 means the
        // row was written. Nothing here checks whether this cid is already collected;
        // findIsCollectionByCid answers that question.
        long count = db.insert("imanhua_collections", null, values);
        dbOpenHelper.close();
        return count > 0;
    }

    /**
     * 功能：读取收藏
     */
    public synchronized List<CollectionItem> getCollections() {
        //读出对象
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        // Sorting by id descending lists rows with the highest id first. Only the fields a list
        // needs are copied below. Writer, pubdate, description, stars and the other cartoon fields
        // stay at the CartoonItem defaults; findCollectionByCid fills them all.
        Cursor cursor = db.rawQuery("select * from imanhua_collections order by id desc", null);
        List<CollectionItem> mCollectionsList = new ArrayList<>();
        //进入循环，将对象加入list中
        while (cursor.moveToNext()) {
            CollectionItem collect = new CollectionItem();
            //读出对象
            CartoonItem item = new CartoonItem();
            item.setId(cursor.getInt(cursor.getColumnIndex("cid")));
            collect.setChapter(cursor.getInt(cursor.getColumnIndex("chapter")));
            collect.setPage(cursor.getInt(cursor.getColumnIndex("page")));
            // updateflag is set only by updateCollectionFlag; insertCollection never writes it, so
            // new rows hold whatever value the table gives them by default.
            collect.setUpdateFlag(cursor.getInt(cursor.getColumnIndex("updateflag")));
            item.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            item.setLitpic(cursor.getString(cursor.getColumnIndex("litpic")));
            item.setStatus(cursor.getString(cursor.getColumnIndex("status")));
            item.setLastchapter(cursor.getString(cursor.getColumnIndex("lastchapter")));
            collect.setReadItemTitle(cursor.getString(cursor.getColumnIndex("readchaptertitle")));
            collect.setCartoonItem(item);
            mCollectionsList.add(collect);
        }
        cursor.close();
        dbOpenHelper.close();
        return mCollectionsList;
    }

    /**
     * 功能：查询这个漫画的收藏
     */
    public synchronized CollectionItem findCollectionByCid(int cid) {
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        // Only the first matching row is read. The method returns null when the cid has no
        // collection row.
        Cursor cursor = db.query("imanhua_collections", null, "cid=?", new String[]{String.valueOf(cid)}, null, null, null);
        CollectionItem mCollectionItem = null;
        if (cursor != null && cursor.moveToFirst()) {
            mCollectionItem = new CollectionItem();
            CartoonItem item = new CartoonItem();
            item.setId(cid);
            mCollectionItem.setChapter(cursor.getInt(cursor.getColumnIndex("chapter")));
            mCollectionItem.setPage(cursor.getInt(cursor.getColumnIndex("page")));
            mCollectionItem.setUpdateFlag(cursor.getInt(cursor.getColumnIndex("updateflag")));
            item.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            item.setLitpic(cursor.getString(cursor.getColumnIndex("litpic")));
            item.setWriter(cursor.getString(cursor.getColumnIndex("writer")));
            // The stored text also holds a time. DateFormat.parse(String) only needs a leading
            // match, so "2019-05-01 08:30:00" becomes 1 May 2019 at midnight and the time is
            // dropped. Text that does not start with a date raises ParseException, which is
            // printed, and pubdate is left unset.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date pubdate = formatter.parse(cursor.getString(cursor.getColumnIndex("pubdate")));
                item.setPubdate(pubdate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            item.setClick(cursor.getInt(cursor.getColumnIndex("click")));
            item.setDescription(cursor.getString(cursor.getColumnIndex("description")));
            item.setStatus(cursor.getString(cursor.getColumnIndex("status")));
            item.setArea(cursor.getString(cursor.getColumnIndex("area")));
            item.setLastchapter(cursor.getString(cursor.getColumnIndex("lastchapter")));
            item.setTopcate(cursor.getString(cursor.getColumnIndex("topcate")));
            item.setLitpic2(cursor.getString(cursor.getColumnIndex("litpic2")));
            item.setStar1(cursor.getInt(cursor.getColumnIndex("star1")));
            item.setStar2(cursor.getInt(cursor.getColumnIndex("star2")));
            item.setStar3(cursor.getInt(cursor.getColumnIndex("star3")));
            item.setStar4(cursor.getInt(cursor.getColumnIndex("star4")));
            item.setStar5(cursor.getInt(cursor.getColumnIndex("star5")));
            item.setStar(cursor.getInt(cursor.getColumnIndex("star")));
            item.setType(cursor.getInt(cursor.getColumnIndex("type")));
            mCollectionItem.setReadItemTitle(cursor.getString(cursor.getColumnIndex("readchaptertitle")));
            mCollectionItem.setCartoonItem(item);
        }
        cursor.close();
        dbOpenHelper.close();
        return mCollectionItem;
    }

    /**
     * 功能：查询是否收藏这个漫画
     */
    public synchronized boolean findIsCollectionByCid(int cid) {
        boolean isCollection = false;
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        Cursor cursor = db.query("imanhua_collections", null, "cid=?", new String[]{String.valueOf(cid)}, null, null, null);
        // Any number of matching rows, even duplicates from repeated inserts, counts as collected.
        if (cursor != null && cursor.getCount() > 0) {
            isCollection = true;
        }
        cursor.close();
        dbOpenHelper.close();
        return isCollection;
    }

    /**
     * 功能：修改收藏信息
     */
    public synchronized boolean updateCollection(int cid, int chapter, int page, String itemTitle) {
        ContentValues values = new ContentValues();
        values.put("chapter", chapter);
        values.put("page", page);
        // A null or empty itemTitle leaves the stored readchaptertitle unchanged. Chapter and page
        // are always overwritten.
        if (itemTitle != null && !"".equals(itemTitle))
            values.put("readchaptertitle", itemTitle);
        // Every row with this cid is updated. The method returns false when no row matches, and it
        // never inserts one.
        int count = dbOpenHelper.getWritableDatabase().update("imanhua_collections", values, "cid=?", new String[]{String.valueOf(cid)});
        dbOpenHelper.close();
        return count > 0;
    }

    /**
     * 功能：修改收藏信息
     */
    public synchronized boolean updateCollectionFlag(int cid, String lastchapter, int updateflag) {
        ContentValues values = new ContentValues();
        // The update flag is always written.
        values.put("updateflag", updateflag);
        // lastchapter is written only when a non-empty value is given, so a failed lookup passing
        // null or "" keeps the old value.
        if (lastchapter != null && !"".equals(lastchapter))
            values.put("lastchapter", lastchapter);
        int count = dbOpenHelper.getWritableDatabase().update("imanhua_collections", values, "cid=?", new String[]{String.valueOf(cid)});
        dbOpenHelper.close();
        return count > 0;
    }

    /**
     * 功能：删除相应收藏
     */
    public synchronized boolean delectCollectionByCid(int cid) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        // The cid is an int written straight into the WHERE text. The result is true when at least
        // one row was removed.
        int count = db.delete("imanhua_collections", " cid=" + cid, null);
        dbOpenHelper.close();
        return count > 0;
    }

    /**
     * 功能：删除多个收藏的漫画
     */
    public synchronized boolean delectCollectionsByCids(List<Integer> cids) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        boolean result = false;
        // All the deletes share one transaction, so either every listed cid is removed or none is.
        db.beginTransaction();
        try {
            // A cid with no matching row deletes nothing and is not an error.
            for (int cid : cids)
                db.delete("imanhua_collections", " cid=" + cid, null);
            db.setTransactionSuccessful();
            // This becomes true once the loop finishes without throwing, even if some cids matched
            // nothing. An empty list also gives true.
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // When setTransactionSuccessful was not reached because an exception was thrown,
            // ending the transaction rolls back the deletes already done.
            db.endTransaction();
        }
        dbOpenHelper.close();
        return result;
    }


    //========================================================================
    //      关于 imanhua_read_records 的操作
    //========================================================================

    /**
     * 功能：插入阅读记录
     */
    public synchronized boolean insertReadRecord(ReadRecordItem readRecord) {
        // Builds the same columns as insertCollection but writes to imanhua_read_records.
        // getCartoonItem() and its pubdate must be present here too.
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("cid", readRecord.getCartoonItem().getId());
        values.put("chapter", readRecord.getChapter());
        values.put("page", readRecord.getPage());
        values.put("title", readRecord.getCartoonItem().getTitle());
        values.put("litpic", readRecord.getCartoonItem().getLitpic());
        values.put("writer", readRecord.getCartoonItem().getWriter());
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String pubdate = formatter.format(readRecord.getCartoonItem().getPubdate());
        values.put("pubdate", pubdate);
        values.put("click", readRecord.getCartoonItem().getClick());
        values.put("description", readRecord.getCartoonItem().getDescription());
        values.put("status", readRecord.getCartoonItem().getStatus());
        values.put("area", readRecord.getCartoonItem().getArea());
        values.put("lastchapter", readRecord.getCartoonItem().getLastchapter());
        values.put("topcate", readRecord.getCartoonItem().getTopcate());
        values.put("litpic2", readRecord.getCartoonItem().getLitpic2());
        values.put("star1", readRecord.getCartoonItem().getStar1());
        values.put("star2", readRecord.getCartoonItem().getStar2());
        values.put("star3", readRecord.getCartoonItem().getStar3());
        values.put("star4", readRecord.getCartoonItem().getStar4());
        values.put("star5", readRecord.getCartoonItem().getStar5());
        values.put("star", readRecord.getCartoonItem().getStar());
        values.put("type", readRecord.getCartoonItem().getType());
        values.put("readchaptertitle", readRecord.getReadItemTitle());
        // No updatetime is put here, so the column keeps the value the table gives new rows.
        // updateReadRecord later overwrites it.
        long count = db.insert("imanhua_read_records", null, values);
        dbOpenHelper.close();
        return count > 0;
    }

    /**
     * 功能：读取阅读记录
     */
    public synchronized List<ReadRecordItem> getReadRecords() {
        //读出对象
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        // Newest activity comes first, because updatetime is set on insert by the table and on
        // each updateReadRecord call. As in getCollections, only the list fields are copied.
        Cursor cursor = db.rawQuery("select * from imanhua_read_records order by updatetime desc", null);
        List<ReadRecordItem> mReadRecordsList = new ArrayList<>();
        //进入循环，将对象加入list中
        while (cursor.moveToNext()) {
            ReadRecordItem mReadRecord = new ReadRecordItem();
            //读出对象
            CartoonItem item = new CartoonItem();
            item.setId(cursor.getInt(cursor.getColumnIndex("cid")));
            mReadRecord.setChapter(cursor.getInt(cursor.getColumnIndex("chapter")));
            mReadRecord.setPage(cursor.getInt(cursor.getColumnIndex("page")));
            item.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            item.setLitpic(cursor.getString(cursor.getColumnIndex("litpic")));
            item.setStatus(cursor.getString(cursor.getColumnIndex("status")));
            item.setLastchapter(cursor.getString(cursor.getColumnIndex("lastchapter")));
            mReadRecord.setReadItemTitle(cursor.getString(cursor.getColumnIndex("readchaptertitle")));
            mReadRecord.setCartoonItem(item);
            mReadRecordsList.add(mReadRecord);
        }
        cursor.close();
        dbOpenHelper.close();
        return mReadRecordsList;
    }

    /**
     * 功能：查询这个漫画的阅读记录
     */
    public synchronized ReadRecordItem findReadRecordsByCid(int cid) {
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        // Returns the first row for the cid with every cartoon field filled, or null when the
        // cartoon has no reading record.
        Cursor cursor = db.query("imanhua_read_records", null, "cid=?", new String[]{String.valueOf(cid)}, null, null, null);
        ReadRecordItem readRecords = null;
        if (cursor != null && cursor.moveToFirst()) {
            readRecords = new ReadRecordItem();
            CartoonItem item = new CartoonItem();
            item.setId(cid);
            readRecords.setChapter(cursor.getInt(cursor.getColumnIndex("chapter")));
            readRecords.setPage(cursor.getInt(cursor.getColumnIndex("page")));
            readRecords.setReadItemTitle(cursor.getString(cursor.getColumnIndex("readchaptertitle")));
            item.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            item.setLitpic(cursor.getString(cursor.getColumnIndex("litpic")));
            item.setWriter(cursor.getString(cursor.getColumnIndex("writer")));
            // Same date-only parse as findCollectionByCid: the stored time part is dropped, and a
            // ParseException is printed and leaves pubdate unset.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date pubdate = formatter.parse(cursor.getString(cursor.getColumnIndex("pubdate")));
                item.setPubdate(pubdate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            item.setClick(cursor.getInt(cursor.getColumnIndex("click")));
            item.setDescription(cursor.getString(cursor.getColumnIndex("description")));
            item.setStatus(cursor.getString(cursor.getColumnIndex("status")));
            item.setArea(cursor.getString(cursor.getColumnIndex("area")));
            item.setLastchapter(cursor.getString(cursor.getColumnIndex("lastchapter")));
            item.setTopcate(cursor.getString(cursor.getColumnIndex("topcate")));
            item.setLitpic2(cursor.getString(cursor.getColumnIndex("litpic2")));
            item.setStar1(cursor.getInt(cursor.getColumnIndex("star1")));
            item.setStar2(cursor.getInt(cursor.getColumnIndex("star2")));
            item.setStar3(cursor.getInt(cursor.getColumnIndex("star3")));
            item.setStar4(cursor.getInt(cursor.getColumnIndex("star4")));
            item.setStar5(cursor.getInt(cursor.getColumnIndex("star5")));
            item.setStar(cursor.getInt(cursor.getColumnIndex("star")));
            item.setType(cursor.getInt(cursor.getColumnIndex("type")));
            readRecords.setCartoonItem(item);
        }
        cursor.close();
        dbOpenHelper.close();
        return readRecords;
    }

    /**
     * 功能：修改阅读记录
     */
    public synchronized boolean updateReadRecord(int cid, int chapter, int page, String itemTitle) {
        ContentValues values = new ContentValues();
        // Chapter, page and updatetime are always written, and the title only when it is
        // non-empty. Rows for other cids keep their updatetime, so this cartoon moves to the front
        // of getReadRecords.
        values.put("chapter", chapter);
        values.put("page", page);
        // Local time as text like the column's default, so getReadRecords sorts it among new rows.
        values.put("updatetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
        if (itemTitle != null && !"".equals(itemTitle))
            values.put("readchaptertitle", itemTitle);
        // Returns false when the cid has no record; it never inserts one, so callers must use
        // insertReadRecord for a new cartoon.
        int count = dbOpenHelper.getWritableDatabase().update("imanhua_read_records", values, "cid=?", new String[]{String.valueOf(cid)});
        dbOpenHelper.close();
        return count > 0;
    }

    /**
     * 功能：删除该阅读记录
     */
    public synchronized boolean delectReadRecordByCid(int cid) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        // Removes every reading record row for the cid and reports whether any existed.
        int count = db.delete("imanhua_read_records", " cid=" + cid, null);
        dbOpenHelper.close();
        return count > 0;
    }

    /**
     * 功能：删除多个阅读记录
     */
    public synchronized boolean deleteReadRecordsByCids(List<Integer> cids) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        boolean result = false;
        // Same all-or-nothing transaction as delectCollectionsByCids: an exception rolls back
        // every delete and returns false, and an empty list returns true.
        db.beginTransaction();
        try {
            for (int cid : cids)
                db.delete("imanhua_read_records", "cid=" + cid, null);
            db.setTransactionSuccessful();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        dbOpenHelper.close();
        return result;
    }


    //========================================================================
    //      关于 imanhua_downloadinfo 的操作
    //========================================================================

    /**
     * 功能：批量插入下载信息
     */
    public synchronized boolean insertDownloadInfos(int cid, int total, String title, String litpic, int chapterCount, ArrayList<CartoonChapterItem> chapters) {
        // Writes one progress row per chapter in the list. All rows share the same cid, title,
        // litpic, chaptercount and total, and each starts at pos 0 with the initial status.
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        ContentValues values;
        long count = 0;
        for (CartoonChapterItem item : chapters) {
            values = new ContentValues();
            values.put("cid", cid);
            values.put("pos", 0);
            values.put("total", total);
            values.put("title", title);
            values.put("chapter", item.getIndex());
            values.put("chaptercount", chapterCount);
            values.put("cname", item.getTitle());
            values.put("litpic", litpic);
            values.put("status", Constants.DOWNLOAD_STATE_INIT);
            // A failed insert returns -1 and adds nothing, so count ends as the number of rows
            // actually written.
            count += db.insert("imanhua_downloadinfo", null, values) != -1 ? 1 : 0;
        }
        dbOpenHelper.close();
        // true only when every chapter got its row. For example, 5 chapters with one failed insert
        // give count 4 and false. An empty list gives 0 == 0 and true. The inserts are not in a
        // transaction, so rows written before a failure stay.
        return count == chapters.size();
    }

    /**
     * 功能：插入下载信息
     */
    public synchronized boolean insertDownloadInfo(int cid, String title, String litpic, int chapterCount, CartoonChapterItem chapter) {
        // Single-chapter form of insertDownloadInfos. total starts at 0 here, and
        // updateDownloadInfoTotle is meant to fill it in once the page count is known.
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        ContentValues values;
        long count = 0;

        values = new ContentValues();
        values.put("cid", cid);
        values.put("pos", 0);
        values.put("total", 0);
        values.put("title", title);
        values.put("chapter", chapter.getIndex());
        values.put("chaptercount", chapterCount);
        values.put("cname", chapter.getTitle());
        values.put("litpic", litpic);
        values.put("status", Constants.DOWNLOAD_STATE_INIT);
        // count is 1 on success and 0 on failure, so the return value simply reports whether this
        // one insert worked.
        count += db.insert("imanhua_downloadinfo", null, values) != -1 ? 1 : 0;
        dbOpenHelper.close();
        return count == 1;
    }

    /**
     * 功能：批量更改除了完成以外状态为等待状态
     */
    public synchronized boolean updateDownloadInfosWaiting() {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status", Constants.DOWNLOAD_STATE_WAITING);
        // Puts every unfinished row of the table into the waiting state. The result is false when
        // every row is already finished or the table is empty.
        int count = db.update("imanhua_downloadinfo", values, "status<>?", new String[]{String.valueOf(Constants.DOWNLOAD_STATE_FINISH)});
        dbOpenHelper.close();
        return count > 0;
    }

    /**
     * 功能：批量更改除了完成以外状态为等待状态
     */
    public synchronized boolean updateDownloadInfosWaiting(int cid) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status", Constants.DOWNLOAD_STATE_WAITING);
        // Same as the method above, limited to one cid. Other cartoons keep their status.
        int count = db.update("imanhua_downloadinfo", values, "cid=? AND status<>?", new String[]{String.valueOf(cid), String.valueOf(Constants.DOWNLOAD_STATE_FINISH)});
        dbOpenHelper.close();
        return count > 0;
    }

    /**
     * 功能：更改为等待任务
     */
    public synchronized void updateDownloadInfosWaiting(int cid, ArrayList<Integer> chapters) {
        // Turns the chapter list into a SQL IN list. For example, [3, 5, 8] becomes "(3,5,8)". The
        // flag adds a comma before every element except the first.
        StringBuilder result = new StringBuilder();
        result.append("(");
        boolean flag = false;
        for (int chapter : chapters) {
            if (flag)
                result.append(",");
            else
                flag = true;
            result.append(chapter);
        }
        result.append(")");
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        // Uses literal status numbers instead of the Constants used elsewhere. The cid and chapter
        // values are ints written into the SQL text. execSQL returns nothing, so this method
        // cannot report how many rows changed.
        String sql = "UPDATE imanhua_downloadinfo SET STATUS=2 WHERE cid=" + cid + " AND chapter in " + result.toString() + " AND status<>4";
        db.execSQL(sql);
        dbOpenHelper.close();
    }

    /**
     * 功能：批量更改除了完成以外状态为暂停状态
     */
    public synchronized boolean updateDownloadInfosPause() {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status", Constants.DOWNLOAD_STATE_PAUSE);
        // Pauses every unfinished chapter row in the table. The result is true when at least one
        // row changed.
        int count = db.update("imanhua_downloadinfo", values, "status<>?", new String[]{String.valueOf(Constants.DOWNLOAD_STATE_FINISH)});
        dbOpenHelper.close();

        return count > 0;
    }

    /**
     * 功能：批量更改除了完成以外状态为暂停状态
     */
    public synchronized boolean updateDownloadInfosPause(int cid) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status", Constants.DOWNLOAD_STATE_PAUSE);
        // Pauses the unfinished chapters of one cid only.
        int count = db.update("imanhua_downloadinfo", values, "cid=? AND status<>?", new String[]{String.valueOf(cid), String.valueOf(Constants.DOWNLOAD_STATE_FINISH)});
        dbOpenHelper.close();

        return count > 0;
    }

    /**
     * 功能：批量更改除了完成以外状态为暂停状态
     */
    public synchronized boolean updateDownloadInfosPause(int cid, int chapter) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status", Constants.DOWNLOAD_STATE_PAUSE);
        // Pauses one chapter. It returns false when that chapter is already finished or has no
        // row.
        int count = db.update("imanhua_downloadinfo", values, "cid=? AND chapter=? AND status<>?", new String[]{String.valueOf(cid), String.valueOf(chapter), String.valueOf(Constants.DOWNLOAD_STATE_FINISH)});
        dbOpenHelper.close();

        return count > 0;
    }

    /**
     * 功能：获取所有下载任务的组
     */
    public synchronized ArrayList<DownloadInfoItem> getDownloadInfoGroups() {
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        // Groups the chapter rows by cid, giving one row per cartoon. count is the number of
        // chapter rows in the group. HAVING keeps a group only when the status reported for it
        // equals the group's smallest status. The other columns come from a row of the group
        // chosen by SQLite, and groups are listed by addtime, newest first.
        String sql = "select *,count(*) as count from imanhua_downloadinfo group by cid having status=min(status) ORDER BY addtime DESC";
        Cursor cursor = db.rawQuery(sql, null);

        ArrayList<DownloadInfoItem> mList = new ArrayList<DownloadInfoItem>();

        while (cursor.moveToNext()) {
            DownloadInfoItem item = new DownloadInfoItem();

            item.setCid(cursor.getInt(cursor.getColumnIndex("cid")));
            item.setChapter(cursor.getInt(cursor.getColumnIndex("chapter")));
            item.setPos(cursor.getInt(cursor.getColumnIndex("pos")));
            item.setTotal(cursor.getInt(cursor.getColumnIndex("total")));
            item.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            item.setLitpic(cursor.getString(cursor.getColumnIndex("litpic")));
            item.setCname(cursor.getString(cursor.getColumnIndex("cname")));
            item.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
            item.setAddtime(cursor.getString(cursor.getColumnIndex("addtime")));
            // count is the alias from the grouped query, so only getDownloadInfoGroups can fill
            // it. The other getters leave it unset.
            item.setCount(cursor.getInt(cursor.getColumnIndex("count")));
            item.setChapterCount(cursor.getInt(cursor.getColumnIndex("chaptercount")));

            mList.add(item);
        }
        cursor.close();
        dbOpenHelper.close();
        return mList;
    }

    /**
     * 功能：获取所有下载任务
     */
    public synchronized ArrayList<DownloadInfoItem> getDownloadInfos() {
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        // Includes finished rows. Sorting by status ascending puts the lowest status codes first,
        // and within one status the rows come in insertion id order.
        Cursor cursor = db.query("imanhua_downloadinfo", null, null, null, null, null, "status asc,id asc", null);

        ArrayList<DownloadInfoItem> mList = new ArrayList<DownloadInfoItem>();

        while (cursor.moveToNext()) {
            DownloadInfoItem item = new DownloadInfoItem();

            item.setCid(cursor.getInt(cursor.getColumnIndex("cid")));
            item.setChapter(cursor.getInt(cursor.getColumnIndex("chapter")));
            item.setPos(cursor.getInt(cursor.getColumnIndex("pos")));
            item.setTotal(cursor.getInt(cursor.getColumnIndex("total")));
            item.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            item.setCname(cursor.getString(cursor.getColumnIndex("cname")));
            item.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
            item.setAddtime(cursor.getString(cursor.getColumnIndex("addtime")));
            item.setChapterCount(cursor.getInt(cursor.getColumnIndex("chaptercount")));

            mList.add(item);
        }
        cursor.close();
        dbOpenHelper.close();
        return mList;
    }

    /**
     * 功能：获取该漫画的所有下载任务
     */
    public synchronized ArrayList<DownloadInfoItem> getDownloadInfos(int cid) {
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        // Like getDownloadInfos but for one cartoon, with the same status-then-id order.
        Cursor cursor = db.query("imanhua_downloadinfo", null, "cid=?", new String[]{String.valueOf(cid)}, null, null, "status asc,id asc", null);

        ArrayList<DownloadInfoItem> mList = new ArrayList<DownloadInfoItem>();

        while (cursor.moveToNext()) {
            DownloadInfoItem item = new DownloadInfoItem();

            item.setCid(cursor.getInt(cursor.getColumnIndex("cid")));
            item.setChapter(cursor.getInt(cursor.getColumnIndex("chapter")));
            item.setPos(cursor.getInt(cursor.getColumnIndex("pos")));
            item.setTotal(cursor.getInt(cursor.getColumnIndex("total")));
            item.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            item.setCname(cursor.getString(cursor.getColumnIndex("cname")));
            item.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
            item.setAddtime(cursor.getString(cursor.getColumnIndex("addtime")));
            item.setChapterCount(cursor.getInt(cursor.getColumnIndex("chaptercount")));

            mList.add(item);
        }
        cursor.close();
        dbOpenHelper.close();
        return mList;
    }

    /**
     * 功能：获取下载任务
     */
    public synchronized DownloadInfoItem getDownloadInfo(int cid, int chapter) {
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        Cursor cursor = db.query("imanhua_downloadinfo", null, "cid=? AND chapter=?", new String[]{String.valueOf(cid), String.valueOf(chapter)}, null, null, null, null);
        // The item is created before the lookup, so a missing row returns an empty
        // DownloadInfoItem, never null. Callers cannot tell "not found" from the returned object
        // alone; hasDownloadInfo tells them.
        DownloadInfoItem item = new DownloadInfoItem();
        if (cursor.moveToFirst()) {
            item.setCid(cursor.getInt(cursor.getColumnIndex("cid")));
            item.setChapter(cursor.getInt(cursor.getColumnIndex("chapter")));
            item.setPos(cursor.getInt(cursor.getColumnIndex("pos")));
            item.setTotal(cursor.getInt(cursor.getColumnIndex("total")));
            item.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            item.setCname(cursor.getString(cursor.getColumnIndex("cname")));
            item.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
            item.setAddtime(cursor.getString(cursor.getColumnIndex("addtime")));
            item.setChapterCount(cursor.getInt(cursor.getColumnIndex("chaptercount")));
        }
        cursor.close();
        dbOpenHelper.close();
        return item;
    }

    /**
     * 功能：是否存在下载任务
     */
    public synchronized boolean hasDownloadInfo(int cid, int chapter) {
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        Cursor cursor = db.query("imanhua_downloadinfo", null, "cid=? AND chapter=?", new String[]{String.valueOf(cid), String.valueOf(chapter)}, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        dbOpenHelper.close();
        // true only when exactly one row exists. Zero rows, or two rows for the same cid and
        // chapter, both give false.
        return (count == 1);
    }

    /**
     * 功能：删除此cid
     */
    public synchronized boolean delectDownloadInfoByCid(int cid) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        // Removes every chapter row of the cartoon. This touches only imanhua_downloadinfo; the
        // page rows are removed by delectDownloadTasksByCid.
        int count = db.delete("imanhua_downloadinfo", " cid=" + cid, null);
        dbOpenHelper.close();
        return count > 0;
    }

    /**
     * 功能：删除此章节
     */
    public synchronized boolean delectDownloadInfo(int cid, int chapter) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        // Removes one chapter's progress row. Its page rows are removed separately by
        // delectDownloadTasks.
        int count = db.delete("imanhua_downloadinfo", " cid=" + cid + " AND chapter=" + chapter, null);
        dbOpenHelper.close();
        return count > 0;
    }

    /**
     * 功能：获取等待下载队列
     */
    public synchronized ArrayList<DownloadInfoItem> getDownloadInfoWaitingQueue() {
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        // Returns every unfinished chapter of every cartoon. There is no ORDER BY, so the row
        // order is whatever SQLite returns.
        Cursor cursor = db.query("imanhua_downloadinfo", null, "status<>?", new String[]{String.valueOf(Constants.DOWNLOAD_STATE_FINISH)}, null, null, null, null);

        ArrayList<DownloadInfoItem> mList = new ArrayList<>();

        while (cursor.moveToNext()) {
            DownloadInfoItem item = new DownloadInfoItem();

            item.setCid(cursor.getInt(cursor.getColumnIndex("cid")));
            item.setChapter(cursor.getInt(cursor.getColumnIndex("chapter")));
            item.setPos(cursor.getInt(cursor.getColumnIndex("pos")));
            item.setTotal(cursor.getInt(cursor.getColumnIndex("total")));
            item.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            item.setCname(cursor.getString(cursor.getColumnIndex("cname")));
            item.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
            item.setAddtime(cursor.getString(cursor.getColumnIndex("addtime")));
            item.setChapterCount(cursor.getInt(cursor.getColumnIndex("chaptercount")));

            mList.add(item);
        }
        cursor.close();
        dbOpenHelper.close();
        return mList;
    }

    /**
     * 功能：获取等待下载队列
     */
    public synchronized ArrayList<DownloadInfoItem> getDownloadInfoWaitingQueue(int cid) {
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        // Unfinished chapters of one cartoon, again with no guaranteed order.
        Cursor cursor = db.query("imanhua_downloadinfo", null, "cid=? AND status<>?", new String[]{String.valueOf(cid), String.valueOf(Constants.DOWNLOAD_STATE_FINISH)}, null, null, null, null);

        ArrayList<DownloadInfoItem> mList = new ArrayList<>();

        while (cursor.moveToNext()) {
            DownloadInfoItem item = new DownloadInfoItem();

            item.setCid(cursor.getInt(cursor.getColumnIndex("cid")));
            item.setChapter(cursor.getInt(cursor.getColumnIndex("chapter")));
            item.setPos(cursor.getInt(cursor.getColumnIndex("pos")));
            item.setTotal(cursor.getInt(cursor.getColumnIndex("total")));
            item.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            item.setCname(cursor.getString(cursor.getColumnIndex("cname")));
            item.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
            item.setAddtime(cursor.getString(cursor.getColumnIndex("addtime")));
            item.setChapterCount(cursor.getInt(cursor.getColumnIndex("chaptercount")));

            mList.add(item);
        }
        cursor.close();
        dbOpenHelper.close();
        return mList;
    }

    /**
     * 功能：获取等待下载队列
     */
    public synchronized ArrayList<DownloadInfoItem> getDownloadInfoWaitingQueue(int cid, ArrayList<Integer> chapters) {
        // Builds the same "(a,b,c)" IN list as updateDownloadInfosWaiting(int, ArrayList), so the
        // two methods select the same chapters.
        StringBuilder result = new StringBuilder();
        result.append("(");
        boolean flag = false;
        for (int chapter : chapters) {
            if (flag)
                result.append(",");
            else
                flag = true;
            result.append(chapter);
        }
        result.append(")");
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        // Keeps only rows that are not finished, so chapters already finished are dropped from the
        // returned queue even when they are listed.
        String sql = "SELECT * FROM imanhua_downloadinfo WHERE cid=" + cid + " AND chapter in " + result.toString() + " AND status<>4";
        Cursor cursor = db.rawQuery(sql, null);

        ArrayList<DownloadInfoItem> mList = new ArrayList<>();

        while (cursor.moveToNext()) {
            DownloadInfoItem item = new DownloadInfoItem();

            item.setCid(cursor.getInt(cursor.getColumnIndex("cid")));
            item.setChapter(cursor.getInt(cursor.getColumnIndex("chapter")));
            item.setPos(cursor.getInt(cursor.getColumnIndex("pos")));
            item.setTotal(cursor.getInt(cursor.getColumnIndex("total")));
            item.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            item.setCname(cursor.getString(cursor.getColumnIndex("cname")));
            item.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
            item.setAddtime(cursor.getString(cursor.getColumnIndex("addtime")));
            item.setChapterCount(cursor.getInt(cursor.getColumnIndex("chaptercount")));

            mList.add(item);
        }
        cursor.close();
        dbOpenHelper.close();
        return mList;
    }

    /**
     * 功能：获取此任务已下载的页数
     */
    public synchronized int getDownloadInfoPos(int cid, int chapter) {
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        Cursor cursor = db.query("imanhua_downloadinfo", null, "cid=? AND chapter=?", new String[]{String.valueOf(cid), String.valueOf(chapter)}, null, null, null);
        // Returns the pos of the first matching row, or 0 when the chapter has no row. Callers
        // cannot tell "no row" apart from "no page downloaded yet".
        int result = 0;
        if (cursor.moveToFirst()) {
            result = cursor.getInt(cursor.getColumnIndex("pos"));
        }
        cursor.close();
        dbOpenHelper.close();
        return result;
    }

    /**
     * 功能：查询下载信息
     */
    public synchronized boolean hasDownloadInfoPos(int cid, int chapter) {
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        Cursor cursor = db.query("imanhua_downloadinfo", null, "cid=? AND chapter=?", new String[]{String.valueOf(cid), String.valueOf(chapter)}, null, null, null);
        boolean result;
        // Unlike hasDownloadInfo, this is true for one or more matching rows.
        if (cursor.getCount() > 0)
            result = true;
        else
            result = false;
        cursor.close();
        dbOpenHelper.close();
        return result;
    }

    /**
     * 功能：更新信息
     */
    public synchronized boolean updateDownloadInfoTotle(int cid, int chapter, int totle) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        // Sets total for the chapter. incrementDownloadInfoPos compares pos against this value to
        // decide when the chapter is finished, so it must be set before pages are counted.
        values.put("total", totle);
        int count = db.update("imanhua_downloadinfo", values, "cid=? AND chapter=?", new String[]{String.valueOf(cid), String.valueOf(chapter)});
        dbOpenHelper.close();
        return count > 0;
    }

    /**
     * 功能：已下载页数加一，最后一页时标记为完成
     */
    public synchronized void incrementDownloadInfoPos(int cid, int chapter) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

        // The current pos and total are read first, so the method can decide whether this
        // increment is the last page. Being synchronized keeps other calls through this manager
        // from changing pos between the read and the update.
        Cursor cursor = db.rawQuery("select * from imanhua_downloadinfo where cid=? AND chapter=?", new String[]{String.valueOf(cid), String.valueOf(chapter)});
        int pos = 0, total = 0;
        if (cursor.moveToFirst()) {
            pos = cursor.getInt(cursor.getColumnIndex("pos"));
            total = cursor.getInt(cursor.getColumnIndex("total"));
        }
        cursor.close();

        String sql;
        // When pos is one below total, the increment reaches total and the row is also set to
        // status 4. For example, with total 20 and pos 19, pos becomes 20 and the chapter is
        // finished. With no row, pos and total stay 0, the test is 0 == -1, and the plain update
        // matches nothing.
        if (pos == total - 1)
            sql = "UPDATE imanhua_downloadinfo SET POS=POS+1, STATUS=4 WHERE cid=" + cid + " AND chapter=" + chapter;
        else
            sql = "UPDATE imanhua_downloadinfo SET POS=POS+1 WHERE cid=" + cid + " AND chapter=" + chapter;
        db.execSQL(sql);

        dbOpenHelper.close();
    }

    /**
     * 功能：更新信息
     */
    public synchronized boolean updateDownloadInfoStatus(int cid, int chapter, int status) {
        // Writes any status with no filter, so unlike the bulk methods it can also change a
        // finished row.
        ContentValues values = new ContentValues();
        values.put("status", status);
        int count = dbOpenHelper.getWritableDatabase().update("imanhua_downloadinfo", values, "cid=? AND chapter=?", new String[]{String.valueOf(cid), String.valueOf(chapter)});
        dbOpenHelper.close();
        return count > 0;
    }

    //========================================================================
    //      关于 imanhua_download_task 的操作
    //========================================================================

    /**
     * 功能：是否存在任务
     */
    public synchronized boolean hasDownloadTasks(int cid, int chapter) {
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        // Only the row count is used, so the ORDER BY has no effect on the result.
        Cursor cursor = db.query("imanhua_download_task", null, "cid=? AND chapter=?", new String[]{String.valueOf(cid), String.valueOf(chapter)}, null, null, "chapter asc,status asc");

        int count = cursor.getCount();
        cursor.close();
        dbOpenHelper.close();
        return count > 0;
    }

    /**
     * 功能：创建多个cid下载任务
     */
    public synchronized boolean insertDownloadTasks(ArrayList<ChapterItem> items) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        ContentValues values;
        long count = 0L;
        // This writes one row per page URL of each chapter, and all of them start paused.
        // Nothing checks for existing rows; hasDownloadTasks lets callers avoid adding a chapter
        // twice.
        for (ChapterItem item : items) {
            for (String url : item.getChapterpics()) {
                values = new ContentValues();
                values.put("cid", item.getCid());
                values.put("chapter", item.getChapter());
                values.put("cname", item.getChapterName());
                values.put("title", item.getCartoonTitle());
                values.put("url", url);
                //状态为暂停
                values.put("status", Constants.DOWNLOAD_STATE_PAUSE);
                // This adds up the values db.insert returns, which are row ids or -1, and the
                // method returns true when the sum is positive.
                count += db.insert("imanhua_download_task", null, values);
            }
        }
        dbOpenHelper.close();
        return count > 0;
    }

    /**
     * 功能：创建该cid下载任务
     */
    public synchronized boolean insertDownloadTask(ChapterItem item) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        ContentValues values;
        long count = 0L;
        for (String url : item.getChapterpics()) {
            values = new ContentValues();
            values.put("cid", item.getCid());
            values.put("chapter", item.getChapter());
            values.put("cname", item.getChapterName());
            values.put("title", item.getCartoonTitle());
            values.put("url", url);
            //状态为暂停
            values.put("status", Constants.DOWNLOAD_STATE_PAUSE);
            // Here a failed insert adds 0 and a successful one adds 1, so count is the number of
            // page rows written.
            count += db.insert("imanhua_download_task", null, values) != -1 ? 1 : 0;
        }
        dbOpenHelper.close();
        // true only when every page URL got its row. An empty page list gives 0 == 0 and true.
        // Rows written before a failure are kept.
        return count == item.getChapterpics().size();
    }

    /**
     * 功能：获取下载任务
     */
    public synchronized ArrayList<DownloadTaskItem> getDownloadTaskQueue(int cid, int chapter) {
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        // Returns the chapter's unfinished page rows with their row id set.
        // updateDownloadTaskStatus needs that id to change the state of one page.
        Cursor cursor = db.query("imanhua_download_task", null, "cid=? AND chapter=? AND status<>?", new String[]{String.valueOf(cid), String.valueOf(chapter), String.valueOf(Constants.DOWNLOAD_STATE_FINISH)}, null, null, "chapter asc,status asc");

        ArrayList<DownloadTaskItem> mList = new ArrayList<>();

        while (cursor.moveToNext()) {
            DownloadTaskItem item = new DownloadTaskItem();
            item.setId(cursor.getInt(cursor.getColumnIndex("id")));
            item.setCid(cursor.getInt(cursor.getColumnIndex("cid")));
            item.setChapter(cursor.getInt(cursor.getColumnIndex("chapter")));
            item.setUrl(cursor.getString(cursor.getColumnIndex("url")));
            item.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
            item.setAddtime(cursor.getString(cursor.getColumnIndex("addtime")));
            item.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            item.setCname(cursor.getString(cursor.getColumnIndex("cname")));

            mList.add(item);
        }
        cursor.close();
        dbOpenHelper.close();
        return mList;
    }

    /**
     * 功能：更新信息
     */
    public synchronized boolean updateDownloadTaskStatus(int id, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        // Changes a single page row chosen by its primary key id. Returns false when the id does
        // not exist.
        int count = dbOpenHelper.getWritableDatabase().update("imanhua_download_task", values, "id=?", new String[]{String.valueOf(id)});
        dbOpenHelper.close();
        return count > 0;
    }

    /**
     * 功能：更改为暂停任务
     */
    public synchronized boolean updateDownloadTasksPause() {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status", Constants.DOWNLOAD_STATE_PAUSE);
        // Pauses every unfinished page row in the table, so page rows already finished keep their
        // state.
        int count = db.update("imanhua_download_task", values, "status<>?", new String[]{String.valueOf(Constants.DOWNLOAD_STATE_FINISH)});
        dbOpenHelper.close();
        return count > 0;
    }

    /**
     * 功能：更改此cid为暂停任务
     */
    public synchronized boolean updateDownloadTasksPause(int cid) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status", Constants.DOWNLOAD_STATE_PAUSE);
        // Pauses the unfinished page rows of one cartoon.
        int count = db.update("imanhua_download_task", values, "cid=? AND status<>?", new String[]{String.valueOf(cid), String.valueOf(Constants.DOWNLOAD_STATE_FINISH)});
        dbOpenHelper.close();
        return count > 0;
    }

    /**
     * 功能：更改此章节为暂停任务
     */
    public synchronized boolean updateDownloadTasksPause(int cid, int chapter) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status", Constants.DOWNLOAD_STATE_PAUSE);
        // Pauses the unfinished page rows of one chapter.
        int count = db.update("imanhua_download_task", values, "cid=? AND chapter=? AND status<>?", new String[]{String.valueOf(cid), String.valueOf(chapter), String.valueOf(Constants.DOWNLOAD_STATE_FINISH)});
        dbOpenHelper.close();
        return count > 0;
    }

    /**
     * 功能：获取下载任务列表
     */
    public synchronized ArrayList<DownloadTaskItem> getDownloadTasks(int cid, int chapter) {
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        // Returns every page row of the chapter, finished ones included, in insertion order.
        // Unlike getDownloadTaskQueue it does not set id, so these items cannot be passed to
        // updateDownloadTaskStatus.
        Cursor cursor = db.query("imanhua_download_task", null, "cid=? AND chapter=?", new String[]{String.valueOf(cid), String.valueOf(chapter)}, null, null, "id asc");

        ArrayList<DownloadTaskItem> mList = new ArrayList<>();

        while (cursor.moveToNext()) {
            DownloadTaskItem item = new DownloadTaskItem();
            item.setCid(cursor.getInt(cursor.getColumnIndex("cid")));
            item.setChapter(cursor.getInt(cursor.getColumnIndex("chapter")));
            item.setUrl(cursor.getString(cursor.getColumnIndex("url")));
            item.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
            item.setAddtime(cursor.getString(cursor.getColumnIndex("addtime")));
            item.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            item.setCname(cursor.getString(cursor.getColumnIndex("cname")));

            mList.add(item);
        }
        cursor.close();
        dbOpenHelper.close();
        return mList;
    }

    /**
     * 功能：删除这本漫画全部任务
     */
    public synchronized boolean delectDownloadTasksByCid(int cid) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        // Removes all page rows of the cartoon. The chapter progress rows are removed by
        // delectDownloadInfoByCid.
        int count = db.delete("imanhua_download_task", " cid=" + cid, null);
        dbOpenHelper.close();
        return count > 0;
    }

    /**
     * 功能：删除这本漫画该章节
     */
    public synchronized boolean delectDownloadTasks(int cid, int chapter) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        // Removes the page rows of one chapter. The result is true when at least one row was
        // deleted.
        int count = db.delete("imanhua_download_task", " cid=" + cid + " AND chapter=" + chapter, null);
        dbOpenHelper.close();
        return count > 0;
    }
}
