/*
 * Draws a standard ProgressBar and then paints background-colored strips over it, so the bar looks
 * divided into segments of w/60 pixels.
 */
package cn.fenvibex.yuntoken.app.view.item;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import cn.com.bailian.tokenapp.R;

public class TimerProgress extends ProgressBar {

	public TimerProgress(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public TimerProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TimerProgress(Context context) {
		super(context);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = this.getWidth();
		int h = this.getHeight();
		// For w=250: s=4 and mod=10, the loop runs i=0..69, and each strip spans x=4i+2 to 4i+4.
		// If w is under 60, s is 0 and every strip has zero width.
		int mod = w%60;
		int s = w/60;
		Paint p = new Paint();
		p.setColor(getResources().getColor(R.color.background_color));
		// Paint over the second half of each segment so the bar looks split into ticks
		for(int i=0; i<mod + 60 ; i++){
			canvas.drawRect(s*i + s/2, 0, s*i + s, h, p);
		}
	}


}
