/*
 * Lets the user rearrange ImageView children of an absolute layout by touch: a tap selects the
 * topmost child under the finger, dragging moves it on a 16 pixel grid inside the container, and
 * dragging the handle drawn beside it resizes it while keeping the drawable's aspect ratio.
 * onTouch drives a small state machine held in mode. dispatchDraw outlines the selection and,
 * through updateResizeRect, recomputes the handle rectangle and the fixed corner that the next
 * ACTION_DOWN hit-tests against, so a resize can only start after the selection has been drawn at
 * least once. The child whose id is 1 gets no handle, moves only vertically in portrait, and is
 * never removed by removeSelectedElement.
 */
package com.garrirex.retro8.touchcontrol;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.garrirex.retro8.R;

public class ArrangeableLayoutView extends AbsoluteLayout implements View.OnTouchListener
{
    /**
     * Touch states: NONE means nothing is selected, SELECT lets a drag move the selected child,
     * and RESIZE is entered by pressing the handle and returns to SELECT on ACTION_UP.
     */
    static final int MODE_NONE = 0;
    static final int MODE_SELECT = 1;
    static final int MODE_RESIZE = 2;
    static final int MODE_OPTION = 3;

    /**
     * Bit flags combined into dragCorner; they name the corner of the selected child that stays
     * fixed during a resize, while the handle sits diagonally opposite it.
     */
    static final int CORNER_LEFT = 0x1;
    static final int CORNER_RIGHT = 0x2;
    static final int CORNER_TOP = 0x4;
    static final int CORNER_BOTTOM = 0x8;

    /**
     * The four combinations updateResizeRect can produce, and the values onTouch switches on.
     */
    static final int CORNER_LEFT_TOP = CORNER_LEFT|CORNER_TOP;
    static final int CORNER_RIGHT_TOP = CORNER_RIGHT|CORNER_TOP;
    static final int CORNER_LEFT_BOTTOM = CORNER_LEFT|CORNER_BOTTOM;
    static final int CORNER_RIGHT_BOTTOM = CORNER_RIGHT|CORNER_BOTTOM;

    /**
     * Child that is outlined and moved or resized by touches; it is null whenever mode is
     * MODE_NONE.
     */
    protected ImageView selectedView = null;
    /**
     * Set only when a tap lands on empty space. It holds the view that was selected just before,
     * and removeSelectedElement acts on it.
     */
    protected ImageView lastSelectedView = null;
    /**
     * Minimum-size box, half the drawable's intrinsic width and height, pinned at the fixed corner
     * when a resize starts; resize moves that land inside it are ignored.
     */
    protected Rect dragRegion;
    /**
     * Fixed-corner flags, recomputed on every draw while not resizing and left unchanged during
     * MODE_RESIZE.
     */
    protected int dragCorner;
    protected int mode = MODE_NONE;
    /**
     * Handle image and its on-screen rectangle, refreshed by updateResizeRect from dispatchDraw.
     */
    protected Bitmap resizeBitmap;
    protected Rect resizePosition;
    /**
     * Option image and its rectangle, positioned by updateOptionRect.
     */
    protected Bitmap optionBitmap;
    protected Rect optionPosition;
    /**
     * Offset subtracted from later MOVE coordinates: in SELECT it is the finger's distance from
     * the child's top-left so the child does not jump; in RESIZE its sign depends on the fixed
     * corner.
     */
    protected int dragOffsetX;
    protected int dragOffsetY;
    protected Paint mLinePaintSingleTouch;

	public ArrangeableLayoutView(Context context)
	{
        super(context);
        // Registering itself as the listener routes every touch on the container to onTouch.
        setOnTouchListener(this);		
        mLinePaintSingleTouch = new Paint();
        mLinePaintSingleTouch.setColor(Color.GREEN);
        mLinePaintSingleTouch.setStrokeWidth(2);
        mLinePaintSingleTouch.setStyle( Paint.Style.STROKE );

        // The handle bitmap's size decides the handle rectangle computed in updateResizeRect.
        resizeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.resize_buton);
        resizePosition = new Rect();
        dragRegion = new Rect();

	}
	
	/**
	 * Drops every child and all selection state, including the deletion candidate, so
	 * removeSelectedElement returns null until a later empty-space tap.
	 */
	public void reset()
	{
	   this.removeAllViews();
	   mode = MODE_NONE;
	   selectedView = null;
	   lastSelectedView = null;
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {

		// Children are drawn first so the outline and handle paint over them.
		super.dispatchDraw(canvas);
		if (selectedView != null) {
			// The outline is inset 2 pixels so the 2 pixel stroke stays inside the child's bounds.
			canvas.drawRect(selectedView.getLeft() + 2,
					selectedView.getTop() + 2, selectedView.getRight() - 2,
					selectedView.getBottom() - 2, mLinePaintSingleTouch);
			if (selectedView.getId() != 1) {
				// Recomputing here keeps resizePosition and dragCorner in step with the child's
				// latest layout; onTouch hit-tests ACTION_DOWN against this rectangle, so it
				// reflects the last frame drawn.
				updateResizeRect();
				canvas.drawRect(resizePosition.left, resizePosition.top,
						resizePosition.right, resizePosition.bottom,
						mLinePaintSingleTouch);
				canvas.drawBitmap(resizeBitmap, null, resizePosition, null);
			}
		}
        
	}

    /**
     * Selects a child from code without touching lastSelectedView; it neither redraws nor computes
     * the handle, so the handle becomes pressable only after the next draw.
     */
    public void selectItem(ImageView item)
    {
        selectedView = item;
        dragOffsetX = 0;
        dragOffsetY = 0;
        mode = MODE_SELECT;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
	{
            // A press either starts a resize, when the current selection's handle is hit, or
            // reruns selection by hit-testing the children.
            if(event.getAction() == MotionEvent.ACTION_DOWN)
            {
                // resizePosition and dragCorner come from the last dispatchDraw; the id 1 child
                // has no handle, so a press on that spot falls through to hit-testing.
                if(mode == MODE_SELECT && resizePosition.contains((int)event.getX(), (int)event.getY()) && selectedView.getId() != 1)
                {
                    // Each case pins dragRegion to the fixed corner, e.g. for CORNER_LEFT_BOTTOM a
                    // 100x60 drawable on a child with left 40 and bottom 300 gives the box (40,
                    // 270)-(90, 300). For a left or top anchor the offset is the finger's distance
                    // from the handle's left or top edge, so subtracting it on MOVE gives that
                    // edge moved with the finger; right or bottom anchors store it negated.
                    switch(dragCorner)
                    {
                        case CORNER_LEFT_BOTTOM:
                            dragRegion.left = selectedView.getLeft();
                            dragRegion.right = selectedView.getLeft() + selectedView.getDrawable().getIntrinsicWidth()/2;
                            dragRegion.top = selectedView.getBottom() - selectedView.getDrawable().getIntrinsicHeight()/2;
                            dragRegion.bottom = selectedView.getBottom();
                            dragOffsetX = (int)event.getX() - resizePosition.left;
                            dragOffsetY = -((int)event.getY() - resizePosition.top);
                            break;
                        case CORNER_LEFT_TOP:
                            dragRegion.left = selectedView.getLeft();
                            dragRegion.right = selectedView.getLeft() + selectedView.getDrawable().getIntrinsicWidth()/2;
                            dragRegion.top = selectedView.getTop();
                            dragRegion.bottom = selectedView.getTop() + selectedView.getDrawable().getIntrinsicHeight()/2;
                            dragOffsetX = (int)event.getX() - resizePosition.left;
                            dragOffsetY = (int)event.getY() - resizePosition.top;
                            break;
                        // The default sits before CORNER_RIGHT_TOP, but Java matches cases by
                        // value, so it handles CORNER_RIGHT_BOTTOM and any other value.
                        default:
                            dragRegion.left = selectedView.getRight() - selectedView.getDrawable().getIntrinsicWidth()/2;
                            dragRegion.right = selectedView.getRight();
                            dragRegion.top = selectedView.getBottom() - selectedView.getDrawable().getIntrinsicHeight()/2;
                            dragRegion.bottom = selectedView.getBottom();
                            dragOffsetX = -((int)event.getX() - resizePosition.left);
                            dragOffsetY = -((int)event.getY() - resizePosition.top);
                            break;
                        case CORNER_RIGHT_TOP:
                            dragRegion.left = selectedView.getRight() - selectedView.getDrawable().getIntrinsicWidth()/2;
                            dragRegion.right = selectedView.getRight();
                            dragRegion.top = selectedView.getTop();
                            dragRegion.bottom = selectedView.getTop() + selectedView.getDrawable().getIntrinsicHeight()/2;
                            dragOffsetX = -((int)event.getX() - resizePosition.left);
                            dragOffsetY = (int)event.getY() - resizePosition.top;
                            break;
                    }
                    // From here ACTION_MOVE resizes until ACTION_UP drops back to MODE_SELECT.
                    mode = MODE_RESIZE;
                }
                else
                {
                    // Children are scanned from the last index down, the order drawn on top, so
                    // overlapping children resolve to the topmost one.
                    int count = getChildCount();
                    Rect r = new Rect();
                    boolean handled = false;

                    View child;
                    while (--count >= 0 )
                    {
                        child = getChildAt(count);
                        child.getHitRect(r);

                        if (r.contains((int)event.getX(), (int)event.getY()))
                        {
                            // Every child is expected to be an ImageView; any other child type
                            // throws ClassCastException here.
                            selectedView = (ImageView) child;
                            // Storing the touch offset from the child's top-left keeps the grabbed
                            // point under the finger while dragging.
                            dragOffsetX = (int)event.getX() - r.left;
                            dragOffsetY = (int)event.getY() - r.top;
                            mode = MODE_SELECT;
                            handled = true;
                            break;
                        }
                    }

                    if(selectedView != null)
                    {
                        // Invalidates the newly hit child, or the previous selection when nothing
                        // was hit.
                        selectedView.invalidate();
                    }
                    if(!handled)
                    {
                        // Tapping empty space deselects but keeps the previous selection as the
                        // candidate for removeSelectedElement.
                        lastSelectedView = selectedView;
                        selectedView = null;
                        mode = MODE_NONE;
                    }

                    // Redraws the container so the outline moves to the new selection or
                    // disappears.
                    requestLayout();
                    invalidate();
                }
            }
            else if(event.getAction() == MotionEvent.ACTION_UP)
            {
                // Ending a resize keeps the child selected, so the next press can move it or
                // resize it again.
                if(mode == MODE_RESIZE)
                {
                    mode = MODE_SELECT;
                }
            }
            else if(event.getAction() == MotionEvent.ACTION_MOVE)
            {
                if(mode == MODE_SELECT)
                {
                    // A child without layout params is not moved.
                    AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams)selectedView.getLayoutParams();
                    if (layoutParams != null)
                    {
                        // Candidate top-left of the child: the finger position minus the grab
                        // offset.
                        int x = (int) event.getX() - dragOffsetX;
                        int y = (int) event.getY() - dragOffsetY;
                        // positions snap to a 16 pixel grid
                        if(selectedView.getId() == 1)
                        {
                            // The id 1 child moves only vertically and only in portrait; in
                            // landscape its params are left unchanged.
                            if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT )
                            {
                                if(y < 0)
                                {
                                    layoutParams.y = 0;
                                }
                                else if((selectedView.getHeight() + y) > getHeight())
                                {
                                    // Positions clamped at the far edge are not snapped, so the
                                    // child sits flush with the container's bottom.
                                    layoutParams.y = getHeight() - selectedView.getHeight();
                                }
                                else
                                {
                                    // Masking clears the low four bits, rounding down to a
                                    // multiple of 16, e.g. y = 37 gives 32; y is non-negative
                                    // here, so the mask cannot round a negative value.
                                    layoutParams.y = y&0xfffffff0;
                                }
                            }
                        }
                        else
                        {


                            // Negative values are clamped before masking; the right and bottom
                            // limits then place the child flush with the container without
                            // snapping.
                            if(x < 0)
                            {
                                x = 0;
                            }
                            if(y < 0)
                            {
                                y = 0;
                            }
                            if((selectedView.getWidth() + x) > getWidth())
                            {
                                layoutParams.x = getWidth() - selectedView.getWidth();
                            }
                            else
                            {
                                layoutParams.x = x&0xfffffff0;
                            }
                            if((selectedView.getHeight() + y) > getHeight())
                            {
                                layoutParams.y = getHeight() - selectedView.getHeight();
                            }
                            else
                            {
                                layoutParams.y = y&0xfffffff0;
                            }
                        }
                        requestLayout();
                        invalidate();
                    }

                }
                else if(mode == MODE_RESIZE)
                {
                    // In resize mode the finger is snapped before the offset is applied, so size
                    // changes follow 16 pixel steps of the finger.
                    int x =  ((int)event.getX() & 0xfffffff0) - dragOffsetX;
                    int y = ((int)event.getY() & 0xfffffff0) - dragOffsetY;
                    // Points inside the minimum-size box at the fixed corner leave the child
                    // unchanged.
                    if(!dragRegion.contains(x, y))
                    {
                        AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams)selectedView.getLayoutParams();
                        // Every case keeps the drawable's aspect ratio: the axis on which the
                        // point lies farther from the dragRegion edges facing the handle drives
                        // the size, the other side follows from the intrinsic ratio, and the
                        // result is then clamped to the container and to half the intrinsic size
                        // with the fixed corner kept.
                        switch(dragCorner)
                        {
                            case CORNER_RIGHT_TOP:

                                // Horizontal drag: x becomes the new left edge and the width grows
                                // by the distance moved left, keeping the right edge fixed; e.g.
                                // left 200, width 100 and x 160 give width 140, which a 100x50
                                // drawable turns into height 70.
                                if(Math.abs(dragRegion.left - x) > Math.abs(dragRegion.bottom - y))
                                {
                                    int left = layoutParams.x;
                                    int width = layoutParams.width;
                                    layoutParams.x = x;
                                    layoutParams.width += (left - x);
                                    layoutParams.height = (int)(layoutParams.width * ((float)selectedView.getDrawable().getIntrinsicHeight()/selectedView.getDrawable().getIntrinsicWidth()));

                                    // If the new bottom reaches the container's bottom, the height
                                    // is cut to fit, the width is rederived from it, and x moves
                                    // so the right edge stays put.
                                    if( (layoutParams.height + layoutParams.y) >= this.getHeight())
                                    {
                                        layoutParams.height = getHeight() - layoutParams.y;
                                        layoutParams.width = (int)(layoutParams.height * ((float)selectedView.getDrawable().getIntrinsicWidth()/selectedView.getDrawable().getIntrinsicHeight()));
                                        layoutParams.x = left + (width - layoutParams.width);
                                    }
                                    else if(layoutParams.height < selectedView.getDrawable().getIntrinsicHeight()/2)
                                    {
                                        layoutParams.x = (left + width) - selectedView.getDrawable().getIntrinsicWidth()/2;
                                        layoutParams.height = selectedView.getDrawable().getIntrinsicHeight()/2;
                                        layoutParams.width = selectedView.getDrawable().getIntrinsicWidth()/2;
                                    }
                                }
                                else
                                {
                                    // Vertical drag: y is the new bottom edge, so the height is
                                    // its distance from the fixed top, and x shifts by the width
                                    // change to keep the right edge fixed.
                                    layoutParams.height = y - layoutParams.y;
                                    int width = layoutParams.width;
                                    layoutParams.width = (int)(layoutParams.height * ((float)selectedView.getDrawable().getIntrinsicWidth()/selectedView.getDrawable().getIntrinsicHeight()));
                                    int left = layoutParams.x;
                                    layoutParams.x += (width - layoutParams.width);
                                    // If the left edge would leave the container, x is pinned to 0
                                    // and the width becomes the old right edge, width plus left.
                                    if(layoutParams.x < 0)
                                    {
                                        layoutParams.x = 0;
                                        layoutParams.width = width+left;
                                        layoutParams.height = (int)(layoutParams.width * ((float)selectedView.getDrawable().getIntrinsicHeight()/selectedView.getDrawable().getIntrinsicWidth()));
                                    }
                                    else if(layoutParams.width < selectedView.getDrawable().getIntrinsicWidth()/2)
                                    {
                                        layoutParams.x = (left + width) - selectedView.getDrawable().getIntrinsicWidth()/2;
                                        layoutParams.height = selectedView.getDrawable().getIntrinsicHeight()/2;
                                        layoutParams.width = selectedView.getDrawable().getIntrinsicWidth()/2;
                                    }


                                }
                                break;
                            case CORNER_RIGHT_BOTTOM:

                                // Horizontal drag with the right and bottom edges fixed: x is the
                                // new left edge and y shifts by the height change.
                                if(Math.abs(dragRegion.left - x) > Math.abs(dragRegion.top - y))
                                {
                                    int left = layoutParams.x;
                                    int width = layoutParams.width;
                                    layoutParams.x = x;
                                    layoutParams.width += (left - x);
                                    int height = layoutParams.height;
                                    layoutParams.height = (int)(layoutParams.width * ((float)selectedView.getDrawable().getIntrinsicHeight()/selectedView.getDrawable().getIntrinsicWidth()));
                                    int top = layoutParams.y;
                                    layoutParams.y += (height - layoutParams.height);
                                    // Past the top of the container the height becomes the old
                                    // bottom edge, and the width and left edge are rederived from
                                    // it.
                                    if(layoutParams.y < 0)
                                    {
                                        layoutParams.y = 0;
                                        layoutParams.height = height + top;
                                        layoutParams.width = (int)(layoutParams.height * ((float)selectedView.getDrawable().getIntrinsicWidth()/selectedView.getDrawable().getIntrinsicHeight()));
                                        layoutParams.x = (left + width) - layoutParams.width;
                                    }
                                    else if(layoutParams.height < selectedView.getDrawable().getIntrinsicHeight()/2)
                                    {
                                        // Minimum size, kept anchored at the old right and bottom
                                        // edges.
                                        layoutParams.x = (left + width) - selectedView.getDrawable().getIntrinsicWidth()/2;
                                        layoutParams.y = (top + height) - selectedView.getDrawable().getIntrinsicHeight()/2;
                                        layoutParams.height = selectedView.getDrawable().getIntrinsicHeight()/2;
                                        layoutParams.width = selectedView.getDrawable().getIntrinsicWidth()/2;
                                    }
                                }
                                else
                                {
                                    // Vertical drag: y is the new top edge and the height grows by
                                    // the distance moved up, while x shifts to keep the right edge
                                    // fixed.
                                    int top = layoutParams.y;
                                    int height = layoutParams.height;
                                    layoutParams.y = y;
                                    layoutParams.height += (top - y);
                                    int width = layoutParams.width;
                                    layoutParams.width = (int)(layoutParams.height * ((float)selectedView.getDrawable().getIntrinsicWidth()/selectedView.getDrawable().getIntrinsicHeight()));
                                    int left = layoutParams.x;
                                    layoutParams.x += (width - layoutParams.width);
                                    // A left edge past 0 is pinned there, the width becomes the
                                    // old right edge, and y is recomputed to keep the bottom
                                    // fixed.
                                    if(layoutParams.x < 0)
                                    {
                                        layoutParams.x = 0;
                                        layoutParams.width = width+left;
                                        layoutParams.height = (int)(layoutParams.width * ((float)selectedView.getDrawable().getIntrinsicHeight()/selectedView.getDrawable().getIntrinsicWidth()));
                                        layoutParams.y = (top + height) - layoutParams.height;
                                    }
                                    else if(layoutParams.width < selectedView.getDrawable().getIntrinsicWidth()/2)
                                    {
                                        layoutParams.x = (left + width) - selectedView.getDrawable().getIntrinsicWidth()/2;
                                        layoutParams.y = (top + height) - selectedView.getDrawable().getIntrinsicHeight()/2;
                                        layoutParams.height = selectedView.getDrawable().getIntrinsicHeight()/2;
                                        layoutParams.width = selectedView.getDrawable().getIntrinsicWidth()/2;
                                    }
                                }
                                break;
                            case CORNER_LEFT_TOP:

                                // With the top-left fixed, x and y act as the moving right and
                                // bottom edges, so only width and height change and layoutParams.x
                                // and y stay as they are.
                                if(Math.abs(dragRegion.right - x) > Math.abs(dragRegion.bottom - y))
                                {
                                    layoutParams.width = x - layoutParams.x;
                                    layoutParams.height = (int)(layoutParams.width * ((float)selectedView.getDrawable().getIntrinsicHeight()/selectedView.getDrawable().getIntrinsicWidth()));
                                    // The bottom is clamped to the container height, then the
                                    // width follows from the aspect ratio.
                                    if( (layoutParams.height + layoutParams.y) > this.getHeight())
                                    {
                                        layoutParams.height = getHeight() - layoutParams.y;
                                        layoutParams.width = (int)(layoutParams.height * ((float)selectedView.getDrawable().getIntrinsicWidth()/selectedView.getDrawable().getIntrinsicHeight()));
                                    }
                                    else if(layoutParams.height < selectedView.getDrawable().getIntrinsicHeight()/2)
                                    {
                                        layoutParams.height = selectedView.getDrawable().getIntrinsicHeight()/2;
                                        layoutParams.width = selectedView.getDrawable().getIntrinsicWidth()/2;
                                    }
                                }
                                else
                                {
                                    layoutParams.height = y - layoutParams.y;
                                    layoutParams.width = (int)(layoutParams.height * ((float)selectedView.getDrawable().getIntrinsicWidth()/selectedView.getDrawable().getIntrinsicHeight()));
                                    // When driven vertically, the right edge is clamped to the
                                    // container width instead.
                                    if( (layoutParams.width + layoutParams.x) >getWidth())
                                    {
                                        layoutParams.width = getWidth() - layoutParams.x;
                                        layoutParams.height = (int)(layoutParams.width * ((float)selectedView.getDrawable().getIntrinsicHeight()/selectedView.getDrawable().getIntrinsicWidth()));
                                    }
                                    else if(layoutParams.width < selectedView.getDrawable().getIntrinsicWidth()/2)
                                    {
                                        layoutParams.height = selectedView.getDrawable().getIntrinsicHeight()/2;
                                        layoutParams.width = selectedView.getDrawable().getIntrinsicWidth()/2;
                                    }
                                }
                                break;
                            case CORNER_LEFT_BOTTOM:
                                // With the bottom-left fixed, a horizontal drag sets the width
                                // from x and moves y by the height change to keep the bottom edge,
                                // while a vertical drag takes y as the new top.
                                if(Math.abs(dragRegion.right - x) > Math.abs(dragRegion.top - y))
                                {
                                    layoutParams.width = x - layoutParams.x;
                                    int height = layoutParams.height;
                                    layoutParams.height = (int)(layoutParams.width * ((float)selectedView.getDrawable().getIntrinsicHeight()/selectedView.getDrawable().getIntrinsicWidth()));
                                    int top = layoutParams.y;
                                    layoutParams.y += (height - layoutParams.height);
                                    // A top above the container is pinned to 0, with the height
                                    // set to the old bottom edge.
                                    if(layoutParams.y < 0)
                                    {
                                        layoutParams.y = 0;
                                        layoutParams.height = height + top;
                                        layoutParams.width = (int)(layoutParams.height * ((float)selectedView.getDrawable().getIntrinsicWidth()/selectedView.getDrawable().getIntrinsicHeight()));
                                    }
                                    else if(layoutParams.height < selectedView.getDrawable().getIntrinsicHeight()/2)
                                    {
                                        layoutParams.y = (top + height) - selectedView.getDrawable().getIntrinsicHeight()/2;
                                        layoutParams.height = selectedView.getDrawable().getIntrinsicHeight()/2;
                                        layoutParams.width = selectedView.getDrawable().getIntrinsicWidth()/2;
                                    }
                                }
                                else
                                {
                                    int top = layoutParams.y;
                                    int height = layoutParams.height;
                                    layoutParams.y = y;
                                    layoutParams.height += (top - y);
                                    layoutParams.width = (int)(layoutParams.height * ((float)selectedView.getDrawable().getIntrinsicWidth()/selectedView.getDrawable().getIntrinsicHeight()));
                                    // A right edge past the container is cut to fit, and y is
                                    // recomputed so the bottom stays fixed.
                                    if( (layoutParams.width + layoutParams.x )> getWidth())
                                    {
                                        layoutParams.width = getWidth() - layoutParams.x;
                                        layoutParams.height = (int)(layoutParams.width * ((float)selectedView.getDrawable().getIntrinsicHeight()/selectedView.getDrawable().getIntrinsicWidth()));
                                        layoutParams.y = (top+height) - layoutParams.height;
                                    }
                                    else if(layoutParams.width < selectedView.getDrawable().getIntrinsicWidth()/2)
                                    {
                                        layoutParams.y = (top + height) - selectedView.getDrawable().getIntrinsicHeight()/2;
                                        layoutParams.height = selectedView.getDrawable().getIntrinsicHeight()/2;
                                        layoutParams.width = selectedView.getDrawable().getIntrinsicWidth()/2;
                                    }
                                }
                                break;

                        }
                        // Layout applies the new params, and the redraw repositions the outline
                        // and handle.
                        requestLayout();
                        invalidate();
                    }
                }
            }
        // Consuming every event keeps the rest of the gesture's MOVE and UP events coming to this
        // listener.
        return true;
	}



    /**
     * Places the handle bitmap just outside the selected child, on the side facing the container's
     * centre, and records the opposite corner as the fixed one.
     */
    protected void updateResizeRect()
    {
        // While resizing, dragCorner keeps its value from the press, so the handle does not switch
        // sides as the child grows across the centre.
        if(mode == MODE_RESIZE)
        {
            if((dragCorner & CORNER_RIGHT) != 0)
            {
                resizePosition.left = selectedView.getLeft() - resizeBitmap.getWidth();
            }
            else
            {
                resizePosition.left = selectedView.getRight();
            }
            resizePosition.right = resizePosition.left + resizeBitmap.getWidth();

            if((dragCorner & CORNER_BOTTOM) != 0)
            {
                resizePosition.top = selectedView.getTop() - resizeBitmap.getWidth();
            }
            else
            {
                resizePosition.top = selectedView.getBottom();
            }
            resizePosition.bottom = resizePosition.top + resizeBitmap.getHeight();
        }
        else
        {
            dragCorner = 0;
            // Comparing left plus right with the width tests whether the child's centre lies in
            // the right half without dividing; e.g. in an 800 pixel container a child spanning 500
            // to 600 sums to 1100, so the handle goes to its left and the right edge is fixed.
            if((selectedView.getLeft() + selectedView.getRight()) > this.getWidth())
            {
                resizePosition.left = selectedView.getLeft() - resizeBitmap.getWidth();
                dragCorner |= CORNER_RIGHT;
            }
            else
            {
                resizePosition.left = selectedView.getRight();
                dragCorner |= CORNER_LEFT;
            }
            resizePosition.right = resizePosition.left + resizeBitmap.getWidth();

            if((selectedView.getTop() + selectedView.getBottom()) > this.getHeight())
            {
                resizePosition.top = selectedView.getTop() - resizeBitmap.getWidth();
                dragCorner |= CORNER_BOTTOM;
            }
            else
            {
                resizePosition.top = selectedView.getBottom();
                dragCorner |= CORNER_TOP;
            }
            resizePosition.bottom = resizePosition.top + resizeBitmap.getHeight();
        }
    }

    /**
     * Centres the option bitmap horizontally on the selected child and straddles it across the
     * child's top edge when the child's centre is in the bottom half, otherwise across its bottom
     * edge.
     */
    protected void updateOptionRect()
    {
        optionPosition.left = selectedView.getLeft() + selectedView.getWidth()/2 - optionBitmap.getWidth()/2;
        optionPosition.right = optionPosition.left + optionBitmap.getWidth();
        if((selectedView.getTop() + selectedView.getBottom()) > this.getHeight())
        {
            optionPosition.top = selectedView.getTop() - optionBitmap.getHeight()/2;
        }
        else
        {
            optionPosition.top = selectedView.getBottom() - optionBitmap.getHeight()/2;
        }
        optionPosition.bottom = optionPosition.top + optionBitmap.getHeight();
    }

   


   /**
    * Removes the child remembered by the last empty-space tap and returns it, or returns null when
    * there is none or when it is the id 1 child, which stays the candidate.
    */
   public ImageView removeSelectedElement()
   {
       ImageView view = lastSelectedView;
       if(view != null)
       {
           if(view.getId() == 1)
           {
               return null;
           }
           else
           {
               // Clearing the candidate makes a second call return null.
               removeView(lastSelectedView);
               lastSelectedView = null;
               invalidate();
           }
       }
       return view;
   }
	
	
}
