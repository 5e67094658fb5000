/*
 * Draws a deck's colour mix as a tilted pie chart, with a legend that shows each present colour's
 * percentage. setColorDistribution stores one fraction per colour, in the order white, blue,
 * black, red, green, artifacts. onDraw shows a loading text before any data arrives, a no-info
 * text when the first six fractions are all zero, and the pie otherwise. Each slice sweeps 360
 * degrees times its fraction, so the slices close a full circle only when the fractions add up to
 * 1. Drawing reads six entries, so the array needs at least six.
 */
package net.brisavia.android.mtg.deck;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.utils.MtgBaseActivity;

public class ColorPieView extends View {

	/**
	 * Both colour tables below are indexed in the same order as the fractions passed to
	 * setColorDistribution.
	 */
	private static final int NUM_COLORS = 6;
	private static final int [] colors = { 
				R.color.mtgwhite, 
				R.color.mtgblue, 
				R.color.mtgblack, 
				R.color.mtgred, 
				R.color.mtggreen,
				R.color.mtgartifacts };

	private static final int [] darkercolors = { 
		R.color.mtgwhitedark, 
		R.color.mtgbluedark, 
		R.color.mtgblackdark, 
		R.color.mtgreddark, 
		R.color.mtggreendark,
		R.color.mtgartifactsdark };
	
	/**
	 * Fractions between 0 and 1, held by reference; null means no data has been set yet.
	 */
	private float [] mPercentColor;
	/**
	 * Whole percentages, truncated; any shortfall below 100 is added to the largest entry.
	 */
	private int [] mPercentDisplay;
	
	private int mGraphColor;
	private Paint mPaint;
	private RectF mTmpRect;
	
	public ColorPieView(Context context) {
		super(context);
		init( context );
	}
	
	public ColorPieView( Context context, AttributeSet attrs ) {
		super( context, attrs );
		init( context );
	}
	
	public ColorPieView( Context context, AttributeSet attrs, int defStyle ) {
		super( context, attrs, defStyle );
		init( context );
	}
	
	private void init( Context context ) {
		
		mGraphColor = MtgBaseActivity.getPrimaryColor( context );
		mPaint = new Paint();
		mTmpRect = new RectF();
	}
	
	/**
	 * 
	 * @param percents Float One entry per mana type.
	 */
	public void setColorDistribution( float [] percents ) {

		mPercentColor = percents;
		
		mPercentDisplay = new int[percents.length];
		
		int totalPercent = 0;
		int highest = 0;
		int highestIndex = 0;
		for ( int i = 0; i < percents.length; ++i ) {
			mPercentDisplay[i] = (int)( percents[i] * 100 );
			totalPercent += mPercentDisplay[i];
			
			if ( mPercentDisplay[i] > highest ) {
				highest = mPercentDisplay[i];
				highestIndex = i;
			}
		}
		
		// Example: 0.333, 0.333 and 0.334 truncate to 33 each, a total of 99. The strict
		// comparison above keeps the first of the tied largest, index 0, so it becomes 34.
		while( totalPercent < 100 ) {
			// If we are missing any percents, just put them in the largest one.
			++mPercentDisplay[highestIndex];
			++totalPercent;
		}
	}
	
	@Override
	public void onDraw( Canvas canvas) {
		
		// No data set yet: show the loading text.
		if ( mPercentColor == null ) {
			onDrawLoading(canvas);
		} else {
			// We have all the things initialized, just see
			// if we have any data to show.
			boolean active = false;
			// Only the first six entries are checked; any positive one is enough to draw the pie.
			for ( int i = 0; i < NUM_COLORS; ++i ) {
				if ( mPercentColor[i] > 0.0f ) {
					active = true;
					break;
				}
			}
			
			if ( !active ) {
				onDrawNoInfo(canvas);
			} else {
				// Draw the actual pie chart.
				onDrawColorPie( canvas );
			}
		}
	}
	
	protected void onDrawColorPie( Canvas canvas ) {
		
		final float viewWidth = getWidth();
		final float viewHeight = getHeight();
		
		final float startX = viewWidth * 0.1f;
		float startY = viewHeight * 0.1f;
		
		final float maxHeight = viewHeight * 0.80f;
		final float maxPieHeight = maxHeight * 0.75f;
		// The pie is two thirds of 80% of the width, which leaves room on the right for the
		// legend. It is squashed to 75% of the drawing height so it reads as a tilted disc.
		final float maxPieWidth = viewWidth * 0.80f * 0.66f;

		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setStrokeWidth( 5.0f );
		
		// Draw the dark shade.
		int depth = (int)( startY + ( maxHeight * 0.25f ) );
		while( depth > startY ) {
			mTmpRect.set( startX, depth, startX + maxPieWidth, depth + maxPieHeight );
			// Angle 0 points to 3 o'clock on Android. Each slice starts where the previous one
			// ended, so the slices follow the colour order.
			float startAngle = 0.0f;
			for ( int i = 0; i < NUM_COLORS; ++i ) {
				
				float sweep = 360 * mPercentColor[i];

				mPaint.setColor(getResources().getColor(darkercolors[i]));
				
				canvas.drawArc( mTmpRect, 
						startAngle, sweep, true, mPaint );
				
				startAngle = startAngle + sweep;
			}
			depth -= 5;
		}
		
		
		// The full-colour face is drawn last, at startY, and covers the top of the darker stack.
		mTmpRect.set( startX, startY, startX + maxPieWidth, startY + maxPieHeight );
		float startAngle = 0.0f;
		for ( int i = 0; i < NUM_COLORS; ++i ) {
			
			float sweep = 360 * mPercentColor[i];

			mPaint.setColor(getResources().getColor(colors[i]));
			
			canvas.drawArc( mTmpRect, 
					startAngle, sweep, true, mPaint );
			
			startAngle = startAngle + sweep;
		}
		
		
		// Legend measures.
		final float legendItemHeight = maxHeight / NUM_COLORS;
		// Six equal legend rows fill the 80% drawing height. Each swatch is a square 80% of the
		// row height, placed right of the pie at twice the left margin.
		final float legendPadding = legendItemHeight * 0.1f;
		final float legendItemLeft = ( startX * 2.0f ) + maxPieWidth;
		final float legendItemRight = legendItemLeft + ( legendItemHeight * 0.8f );
		
		mPaint.setTextSize( legendItemHeight * 0.8f );
		
		mPaint.setTextAlign(Paint.Align.LEFT);
		mPaint.setStrokeWidth(3.0f);
		
		// Only colors present in the deck get a legend entry.
		for ( int i = 0; i < NUM_COLORS; ++i ) {
			// Absent colours are skipped without advancing startY, so the present ones stack from
			// the top with no gaps.
			if (mPercentColor[i] == 0.0f ) {
				continue;
			}
			mTmpRect.set( legendItemLeft, startY + legendPadding, 
					legendItemRight, startY + legendItemHeight - legendPadding );
			
			// The black outline is drawn first and the fill over the same rectangle, so the fill
			// covers the inner part of the 3-pixel stroke.
			mPaint.setStyle( Paint.Style.STROKE );
			mPaint.setColor( Color.BLACK );
			canvas.drawRect( mTmpRect, mPaint );
			
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(getResources().getColor(colors[i]));

			canvas.drawRect( mTmpRect, mPaint );
			
			mPaint.setColor( mGraphColor );
			
			// The legend value is the stored fraction times 100, truncated, so 0.334 shows as 33
			// %.
			String text = (int)(mPercentColor[i] * 100) + " %";
			canvas.drawText( text, legendItemRight + ( legendPadding * 2.0f ),
					startY + legendItemHeight - ( legendPadding * 2.0f ),
						mPaint );
			startY += legendItemHeight;
		}
	}
	
	private void onDrawNoInfo( Canvas canvas ) {
		onDrawCenteredText( R.string.no_info_available, canvas );
	}

	private void onDrawLoading( Canvas canvas) {
		onDrawCenteredText( R.string.loading_stats, canvas );
	}
	
	/**
	 * Centres the string on the view at 7% of the width and leaves the paint centre-aligned.
	 */
	private void onDrawCenteredText( int stringId, Canvas canvas ) {

		final int centerX = getWidth() / 2;
		final int centerY = getHeight() / 2;
		mPaint.setTextSize( getWidth() * 0.07f );
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setColor( mGraphColor );
		canvas.drawText( getContext().getString( stringId ), centerX, centerY, mPaint );
	}

}
