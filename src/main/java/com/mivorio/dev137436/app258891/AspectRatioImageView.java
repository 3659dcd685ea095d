package com.mivorio.dev137436.app258891;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Creates an Image view that changes size or shape based on the size of a
 * parent view.
 * 
 * Elements: - target the boundaries / edges of the parent - optionally reduce
 * the size of the view by a ratio (widthRatio, heightRatio) - adjust width
 * - adjust height. Adjusting width and height results in a view that is as
 * big as possible while keeping the image's aspect ratio, but still inside
 * the parent boundaries.
 * 
 * Attributes (by index):
 * 
 * 0: bitfield to indicate width (1) and/or height (2) adjustment
 * 1: resource id of the parent view that determines the maximum boundaries.
 * 2: ratio which determines how much of the parent the current view can use
 * as width (1 = 100%)
 * 3: ratio which determines how much of the parent the current view can use
 * as height (1 = 100%)
 * 
 */
public class AspectRatioImageView extends ImageView {
	
	/**
	 * All five are read once from XML attributes in the constructor and never change afterwards.
	 */
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;
	
	/**
	 * Used for inflation. A defStyleAttr of 0 means no theme default style is applied.
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		// For the adjust bitfield, 3 sets both adjustWidth and adjustHeight, and 0 (the default)
		// sets neither.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
	    
		// Set adjustWidth flag based on bit 1 of the adjustment bitfield
		this.adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1; 

		// Set adjustHeight flag based on bit 2 of the adjustment bitfield
		this.adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2; 

		// Get the resource id of the bounding parent view
		this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_boundingParent, View.NO_ID);

		// Set widthRatio
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);

		// Set heightRatio
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
	    
	    // Must come after the last read, because a recycled TypedArray must not be used again.
	    a.recycle();
	}
	
	/**
	 * Caps the available size by the ancestor whose id is parentId, then scales the drawable to
	 * fit. The cap applies only when a ratio differs from 1.0; with both at 1.0, parentId is
	 * ignored. The cap can only shrink ow and oh, and a non-positive cap is ignored. A fixed
	 * params width or height (>0) wins; MATCH_PARENT and WRAP_CONTENT are negative, so they fall
	 * back to the ancestor's last measured size.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		// Get the MeasureSpec modes for the width
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		
		// Get the MeasureSpec modes for the height
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		// Store the width as provided by the MeasureSpec
		int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		
		// Store the height as provided by the MeasureSpec
		int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		// Get the sum of the paddings
		int addPaddingWidth = getPaddingLeft() + getPaddingRight();

		// Get the sum of the paddings
		int addPaddingHeight = getPaddingTop() + getPaddingBottom();
		
		// Initialise the (original) width & height to the measured width & height
		double ow = MeasureSpec.getSize(widthMeasureSpec) - addPaddingWidth;
		// Content space without padding. It can be 0 or negative when the spec size is 0 or
		// smaller than the padding. Every EXACTLY spec below adds the padding back.
		double oh = MeasureSpec.getSize(heightMeasureSpec) - addPaddingHeight;
		
		// If a parent id is set and a ratio is used
		if ((parentId != NO_ID) && (widthRatio != 1.0 || this.heightRatio != 1.0)) { 
				
			// Get the parent of the view
			ViewParent firstParent = getParent();
			// Climbing stops at the first non-View parent, so an id not found among the ancestors
			// leaves ow and oh uncapped.
			View parentInstance = firstParent instanceof View ? (View)firstParent : null;
			
			// As we do not know how many parent levels up the hierarchy
			// the parentId view is, we try traverse them as long as new views are available
			while (parentInstance != null) {
				
				// If the current parent id is equal to parentId 
				if (parentInstance.getId() == this.parentId) { 

					// Get the layout params of the parent view
					ViewGroup.LayoutParams params = parentInstance.getLayoutParams();
					
					// If the layout params exist
					if (params != null) { 
						
						// Initialise the new width to 0
						double nw = 0;
						
						// Initialise the new height to 0
						double nh = 0;
						
						// If the width of the parent view is larger than 0
						if (params.width > 0) { 

							// Set new width manually, taking width ratio into account
							nw = params.width * this.widthRatio - addPaddingWidth;  
						} else { 

							// Otherwise measure width, taking width ratio into account
							nw = parentInstance.getMeasuredWidth() * this.widthRatio - addPaddingWidth; 
						}
						
						// If the height of the parent view is larger than 0
						if (params.height > 0) { 

							// Set new height manually, taking height ratio into account
							nh = params.height * heightRatio - addPaddingHeight;  
						} else { 

							// Otherwise measure height, taking height ratio into account
							nh = parentInstance.getMeasuredHeight() * this.heightRatio - addPaddingHeight; 
						}
						
						// Adjust the measured height to nh if needed
						oh = (nh > 0 && oh > nh) ? nh : oh; 
						
						// Adjust the measured width to nw if needed
						ow = (nw > 0 && ow > nw) ? nw : ow; 

					}
					
					// Leave while loop
					break;
					
				} else { 
					// Otherwise try the next parent level
					ViewParent nextParent = parentInstance.getParent();
					// Only the nearest ancestor with a matching id is used, because the break ends
					// the search there.
					parentInstance = nextParent instanceof View ? (View)nextParent : null;
				}
				
			}
		}
		
		// Get image drawable
		Drawable d = getDrawable(); 
		
		// If the view has an image drawable
		if (d != null) { 
			
			// If both width and height need to be adjusted
			if (this.adjustWidth && this.adjustHeight) { 
				
				// Store the intrinsic width and height of the image in double variables
				double w = d.getIntrinsicWidth();
				// Drawables without an intrinsic size report -1, which falls back to default
				// measuring. With both flags, 300x400 available and a 100x50 image give scale
				// min(3, 8) = 3, so the content is 300x150 plus padding. With adjustWidth alone,
				// the height is 300 * 50 / 100 = 150. Adding 0.5 rounds halves up, so 149.5
				// becomes 150.
				double h = d.getIntrinsicHeight();
				
				// If both width & height are larger than 0
				if (w > 0 && h > 0) { 
					
					// Determine the aspect adjustment ratio (either for width or height). An
					// UNSPECIFIED side, as in a scrolling container, sets no limit.
					double scale = (heightMode == MeasureSpec.UNSPECIFIED) ? Math.abs(ow / w)
							: (widthMode == MeasureSpec.UNSPECIFIED) ? Math.abs(oh / h) : Math.min(Math.abs(ow / w), Math.abs(oh / h));
					
					// Calculate the pixel width that should be applied to target
					// and round off the result to a usable int value
					int nw = (int) (w * scale + 0.5); 
					
					// Calculate the pixel height that should be applied to target 
					// and round off the result to a usable int value
					int nh = (int) (h * scale + 0.5); 
						
					// Set the measured dimensions
					super.onMeasure(MeasureSpec.makeMeasureSpec(nw + addPaddingWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(nh + addPaddingHeight, MeasureSpec.EXACTLY));
					
				} else {
					
					// We cannot calculate, so call parent method
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					
				}
				
			} else if (this.adjustWidth) {
				
				// Store the intrinsic width of the image in the double w,
				double w = d.getIntrinsicWidth();
				
				// If the intrinsic width is greater than 0
				if (w > 0) { 

					// Calculate the pixel height that matches the available width
					// and round off the result to a usable int value
					int nh = (int) (ow * d.getIntrinsicHeight() / w + 0.5); 
					
					// Set the measured dimensions
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(nh + addPaddingHeight, MeasureSpec.EXACTLY)); 
					
				} else {
					
					// We cannot calculate, so call parent method
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					
				}
				
			} else if (this.adjustHeight) {
				
				// Store the intrinsic height of the image in the double h,
				double h = d.getIntrinsicHeight();

				// If the intrinsic height is greater than 0
				if (h > 0) { 
					
					// Calculate the pixel width that matches the available height
					// and round off the result to a usable int value
					int nw = (int) (oh * d.getIntrinsicWidth() / h + 0.5); 
					
					// Set the measured dimensions
					super.onMeasure(MeasureSpec.makeMeasureSpec(nw + addPaddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec); 
					
				} else {
					
					// We cannot calculate, so call parent method
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);		
					
				}
			} else {
			
				// Nothing to calculate so measure normally using the parent
				super.onMeasure(widthMeasureSpec, heightMeasureSpec); 	
			
			}
			
		} else {
			
			// There is no image, so call parent method
			super.onMeasure(widthMeasureSpec, heightMeasureSpec); 
			
		}
	}
}
