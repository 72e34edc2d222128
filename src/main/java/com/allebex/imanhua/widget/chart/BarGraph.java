package com.allebex.imanhua.widget.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * Draws the bars side by side, each with its value above and its name below. The largest value
 * fills the height left for the bars; with every value 0 no bar has height.
 */
public class BarGraph extends View {

	private ArrayList<Bar> bars = new ArrayList<Bar>();
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public BarGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setBars(ArrayList<Bar> bars) {
		this.bars = bars;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int count = bars.size();
		if (count == 0) {
			return;
		}
		int max = 0;
		for (Bar bar : bars) {
			max = Math.max(max, bar.getValue());
		}
		float textHeight = paint.getTextSize() * 1.5f;
		float slot = (float) getWidth() / count;
		float bottom = getHeight() - textHeight;
		float room = bottom - textHeight;
		for (int i = 0; i < count; i++) {
			Bar bar = bars.get(i);
			float top = max == 0 ? bottom : bottom - room * bar.getValue() / max;
			float center = slot * i + slot / 2;
			paint.setColor(bar.getColor());
			canvas.drawRect(center - slot / 4, top, center + slot / 4, bottom, paint);
			paint.setColor(0xff666666);
			canvas.drawText(String.valueOf(bar.getValue()), center, top - paint.descent(), paint);
			canvas.drawText(bar.getName(), center, getHeight() - paint.descent(), paint);
		}
	}
}
