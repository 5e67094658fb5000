/*
 * Draws a bar chart of how many cards a deck has at each converted mana cost, with dashed
 * gridlines, a cost label under each bar and the average cost. setCmcValues copies the counts and
 * precomputes the highest used cost, the vertical ceiling, the card total and the average. onDraw
 * reads only those fields, so it shows a loading text until setCmcValues has run and a no-info
 * text when every count is zero.
 */
package net.brisavia.android.mtg.deck;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.utils.MtgBaseActivity;

public class CmcView extends View {
	
	/**
	 * Card count per cost, indexed by cost; null until setCmcValues runs, which onDraw treats as
	 * still loading.
	 */
	private int [] mCmcArray;
	/**
	 * Vertical scale ceiling: the largest single count raised to the next value that leaves
	 * remainder 1 when divided by 4.
	 */
	private int mMaxCardsPerCost;
	/**
	 * Highest cost with a nonzero count; bars are drawn for every cost from 0 through this one.
	 */
	private int mHighestManaCost;
	private int mGraphColor;
	private Paint mPaint;
	private int mTotalCards;
	private float mAvg;

	public CmcView( Context context) {
		super(context);
		init( context );
	}
	
	public CmcView( Context context, AttributeSet attrs ) {
		super( context, attrs );
		init( context );
	}
	
	public CmcView( Context context, AttributeSet attrs, int defStyle ) {
		super( context, attrs, defStyle );
		init( context );
	}
	
	private void init( Context context ) {
		
		mMaxCardsPerCost = 0;
		mHighestManaCost = 0;
		
		mGraphColor = MtgBaseActivity.getPrimaryColor( context );
		
		mPaint = new Paint();
	}
	
	
	
	/**
	 * The input must have at most 20 entries. It is copied into a fresh array, so later changes to
	 * the caller's array do not reach the view. Example: counts {0, 2, 3} give a total of 5, a
	 * summed cost of 0 + 2 + 6 = 8, an average of 1.6, a highest cost of 2, and a largest count of
	 * 3 that is raised to 5.
	 */
	public void setCmcValues( int [] cmcArray ) {
		
		mCmcArray = new int[20];
		mTotalCards = 0;
		
		System.arraycopy(cmcArray, 0, mCmcArray, 0, cmcArray.length);
		
		mMaxCardsPerCost = 0;
		mHighestManaCost = 0;
		
		
		float totalCost = 0;
		for ( int i = 0; i < mCmcArray.length; ++i ) {
			
			
			if ( mCmcArray[i] > 0 ) {
				mHighestManaCost = i;
			}
			
			if ( mCmcArray[i] > mMaxCardsPerCost ) {
				mMaxCardsPerCost = mCmcArray[i];
			}
			
			totalCost += mCmcArray[i] * i;
			mTotalCards = mTotalCards + mCmcArray[i];
		}
		
		// An empty deck would divide by zero here; onDraw shows the no-info text in that case
		// instead.
		if ( mTotalCards > 0 ) {
			mAvg = totalCost / mTotalCards;
		} else {
			mAvg = 0.0f;
		}
		
		// With step = ceiling / 4, the gridlines end just below the ceiling; 0 becomes 1, 4
		// becomes 5 and 6 becomes 9.
		while ( ( mMaxCardsPerCost % 4 ) != 1 ) {
			++mMaxCardsPerCost;
		}
	}
	
	@Override
	public void onDraw( Canvas canvas ) {
		
		if ( mCmcArray == null ) {
			onDrawCenteredText( R.string.loading_stats, canvas );
			return;
		}
		
		if ( mTotalCards == 0 ) {
			onDrawCenteredText( R.string.no_info_available, canvas );
			return;
		}
		
		final float viewWidth = getWidth();
		final float viewHeight = getHeight();
		
		final float xOffset = viewWidth * 0.15f;
		final float yOffset = viewHeight * 0.8f;
		
		final float maxGraphWidth = viewWidth * 0.8f;
		final float maxGraphHeight = viewHeight * 0.75f;
		
		// The bars share 80% of the width evenly across costs 0 to the highest, and one card's
		// height is 75% of the view height divided by the ceiling.
		final float barWidth = maxGraphWidth / ( mHighestManaCost + 1 );
		final float unitHeight = maxGraphHeight / mMaxCardsPerCost;
		
		mPaint.setTextSize( viewHeight * 0.08f );
		// The centred texts leave the shared paint centre-aligned; the graph's labels start at x.
		mPaint.setTextAlign( Paint.Align.LEFT );
		mPaint.setColor( mGraphColor );
		mPaint.setStyle( Paint.Style.STROKE );
		
		canvas.drawLine( xOffset, yOffset, xOffset + maxGraphWidth, yOffset, mPaint );
		canvas.drawLine( xOffset, yOffset, xOffset, yOffset - maxGraphHeight, mPaint );

		
		// Now we draw the horizontal lines:
		
		int step = mMaxCardsPerCost / 4;
		// Ceilings below 4 give step 0 by integer division, and the loop below would then never
		// advance; with step 1 a line is drawn for every card.
		if ( step == 0 ) {
			step = 1;
		}
		int y = step;
		DashPathEffect effect = new DashPathEffect( 
				new float[] { barWidth / 3, barWidth / 3 }, 1.0f );
		float yParsed = 0;
		// With a ceiling of 9 and a step of 2, dashed lines and labels appear at 2, 4, 6 and 8
		// cards; each label sits left of the axis, shifted down half a text height to line up with
		// its line.
		while( y < mMaxCardsPerCost ) {
			
			yParsed = y * unitHeight;
			float yOffsetLocal = yOffset - yParsed;
			
			// Each dash and each gap is a third of a bar wide; the effect is cleared right after
			// so the labels and bars draw solid.
			mPaint.setPathEffect(effect);
			
			canvas.drawLine( xOffset, yOffsetLocal, xOffset + maxGraphWidth, 
					yOffsetLocal, mPaint );
			
			mPaint.setPathEffect(null);

			
			// Now we print the quantity...
			canvas.drawText( String.valueOf(y), 
					viewWidth * 0.07f, 
					yOffsetLocal +  mPaint.getTextSize() / 2.0f, mPaint );
			
			y += step;
		}
		
		float xBarOffset = 0;
		float yBarOffset = 0;
		float barHeight = 0;
		for ( int i = 0; i <= mHighestManaCost; ++i ) {
			
			// Each bar is filled red, then outlined in the graph colour over the same rectangle,
			// which also leaves the paint in stroke mode for the label.
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(Color.RED);
			
			xBarOffset = xOffset + ( i * barWidth );
			barHeight =  mCmcArray[i] * unitHeight;
			yBarOffset = yOffset - barHeight;
			
			// Fill the box.
			canvas.drawRect( xBarOffset,  yBarOffset, xOffset + ( ( i + 1 ) * barWidth), yOffset, mPaint );
			
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setColor( mGraphColor );
			canvas.drawRect( xBarOffset,  yBarOffset, xOffset + ( ( i + 1 ) * barWidth), yOffset, mPaint );

			// The label x is the bar centre minus a quarter of the text size, which roughly
			// centres a one-digit cost.
			float xOffsetText = xOffset + ( ( i + 0.5f ) * barWidth ) - ( mPaint.getTextSize() / 4.0f );
			
			canvas.drawText( String.valueOf(i), xOffsetText, viewHeight * 0.90f, mPaint );
		}
		String s = String.format( "Avg: %.2f",mAvg );
		canvas.drawText( s, 
				viewWidth * 0.65f, 
				mPaint.getTextSize() * 2.5f, mPaint );
		
	}
	
	/**
	 * Draws the string at the view centre at 7% of the width, leaving the paint centre-aligned,
	 * which onDraw resets before it draws the graph.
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
