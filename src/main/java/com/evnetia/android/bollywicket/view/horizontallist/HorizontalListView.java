/*
 * Horizontally scrolling AdapterView that keeps attached only the children covering its width and
 * recycles the rest. Touch moves mListLeft, the scroll position in pixels kept between mMinX and
 * 0, and requests a layout. onLayout then drops children pushed off either edge, adds adapter
 * views on the right and left, and places all children starting at mListLeft + mListLeftOffset. On
 * release, a Dynamics object is seeded with the position and fling velocity, and a posted runnable
 * feeds its position back into scrollList until it rests. scrollList calls into mDynamics whenever
 * it clamps at a bound, so setDynamics must run before scrolling.
 */
package com.evnetia.android.bollywicket.view.horizontallist;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Adapter;
import android.widget.AdapterView;

import java.util.LinkedList;

public class HorizontalListView extends AdapterView<Adapter> {

    public HorizontalListView(Context context, AttributeSet attrs) {
          super(context, attrs);
    }


    public interface OnItemClickListener
    {
          public void onItemClick(HorizontalListView parent, int position, View view);
    }
    public interface OnScrollListener
    {
          public void onScroll(HorizontalListView listView, int firstItem);
    }

    /**
     * Must be a HorizontalAdapter: setAdapter casts to it, and fillListRight uses getItemWidth to
     * step over items without building their views.
     */
    private HorizontalAdapter mAdapter;
    /**
     * Pixel distance from the list origin (mListLeft) to the first attached child's left edge; it
     * grows as children leave on the left and shrinks as children are added there.
     */
    private int mListLeftOffset;

    /**
     * List left at touch-down or at each fling step; scrollList adds the moved distance to it.
     */
    public int mListLeftStart;
    /**
     * Scroll position in pixels, 0 at the start and negative once scrolled; scrollList and
     * scrollTo clamp it to mMinX..0.
     */
    private int mListLeft;

    private Dynamics mDynamics;
    private Runnable mDynamicsRunnable;

    private OnScrollListener mListener = null;

    // Touch state
    private int mTouchState = TOUCH_STATE_RESTING;
    public int mTouchStartX;
    public int mTouchStartY;
    private Runnable mLongPressRunnable;

    private VelocityTracker mVelocityTracker;

    /**
     * Views removed from layout; getCachedView hands them back to the adapter as convertView.
     */
    private final LinkedList<View> mCachedItemViews = new LinkedList<View>();

    private boolean mRotationEnabled = false;
    private int mLastSnapPos = Integer.MIN_VALUE;

    // List scroll input values
    private static final int TOUCH_SCROLL_THRESHOLD = 5;
    /**
     * Touch states: RESTING until a down, CLICK until the finger moves more than
     * TOUCH_SCROLL_THRESHOLD pixels, then SCROLL until up or cancel.
     */
    private static final int TOUCH_STATE_RESTING = 0;
    private static final int TOUCH_STATE_CLICK = 1;
    private static final int TOUCH_STATE_SCROLL = 2;

    // List scroll constants
    private static final float POSITION_TOLERANCE = 0.4f;
    private static final float VELOCITY_TOLERANCE = 0.5f;
    private static final int INVALID_INDEX = -1;
    private static final int LAYOUT_MODE_LEFT = 1;
    private static final int LAYOUT_MODE_RIGHT = 0;
    private static final int PIXELS_PER_SECOND = 3000;
    private static final int MAX_VELOCITY = 15000;

    private Rect mRect;
    /**
     * Adapter positions of the first and last attached children; a last position of -1 makes
     * fillListRight start at position 0.
     */
    private int mFirstItemPosition;
    private int mLastItemPosition;
    /**
     * Most negative allowed mListLeft. It is set when fillListRight adds the final adapter item
     * and reset to Integer.MIN_VALUE whenever it adds any other item.
     */
    private int mMinX = Integer.MIN_VALUE;

    /**
     * False until fillListRight places the first item reaching the screen and records its offset
     * and position.
     */
    private boolean startSet = false;

    @Override
    public void setAdapter(Adapter adapter) {
        // Resets positions and scroll to the start before the new adapter lays out.
        init();

        mAdapter = (HorizontalAdapter) adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(new DataSetObserver() {
                // mListLeft is kept on a data change. Clearing the children and startSet makes
                // fillListRight walk from position 0 and skip to the items under that scroll
                // position.
                public void onChanged() {
                    mFirstItemPosition = 0;
                    mLastItemPosition = -1;

                    startSet = false;
                    removeAllViewsInLayout();
                    requestLayout();
                }
            });
        }

        removeAllViewsInLayout();
        requestLayout();
    }


    private void init() {
          startSet = false;
          mFirstItemPosition = 0;
          mLastItemPosition = -1;
          mListLeft = 0;
          mListLeftOffset = 0;
          mListLeftStart = 0;
          mTouchStartX = 0;
          mTouchStartY = 0;

    }

    @Override
    public Adapter getAdapter() {
          return mAdapter;
    }

    public int getListLeft() {
          return mListLeft;
    }
    
    public void setListLeft(int left) {
        mListLeft = left;
  }

    public void setOnScrollListener(OnScrollListener l){
          mListener = l;
    }

    @Override
    public void setSelection(int position) {

    }

    @Override
    public View getSelectedView() {
          return null;
    }

    public void setDynamics(Dynamics dynamics) {
          // Hands the old position and velocity to the new dynamics, so a swap during a fling
          // continues from the same place.
          if (mDynamics != null) {
                dynamics.setState(mDynamics.getPosition(), mDynamics.getVelocity(),
                            AnimationUtils.currentAnimationTimeMillis());
          }

          mDynamics = dynamics;

          // Ensure rotation is disabled
          if (mRotationEnabled != true) {
                // A maximum of 0 matches the upper bound that scrollList puts on mListLeft.
                mDynamics.setMaxPosition(0f);
          }
    }

    public void enableRotation(boolean enable) {

          mRotationEnabled = enable;

          // Set max position
          mDynamics.setMaxPosition(Float.MAX_VALUE);
          mDynamics.setMinPosition(-Float.MAX_VALUE);

          // Bounds were first opened fully. With rotation off, the upper bound goes back to 0;
          // with it on, the dynamics restart from the current position and the fling runnable is
          // posted.
          if (mRotationEnabled != true) {
                mDynamics.setMaxPosition(0f);
          } else if (mDynamics != null) {
                mDynamics.setState(mListLeft, mDynamics.getVelocity(),
                            AnimationUtils.currentAnimationTimeMillis());
                post(mDynamicsRunnable);
          }

          invalidate();
    }

    public boolean isRotationEnabled() {
          return mRotationEnabled;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {

          float velocity = 0f;

          // Touches are only consumed when children exist, because startTouch reads child 0.
          boolean handled = getChildCount() != 0;
          if (handled) {
                switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                      startTouch(event);
                      break;
  
                case MotionEvent.ACTION_MOVE:
                     
                      // A move first decides whether the gesture has become a scroll; once it has,
                      // the list follows the finger by its distance from the down point.
                      if (mTouchState == TOUCH_STATE_CLICK) {
                            startScrollIfNeeded(event);
                      }
                      
                      if (mTouchState == TOUCH_STATE_SCROLL) {
                            mVelocityTracker.addMovement(event);
                            scrollList((int) event.getX() - mTouchStartX);
                      }
                      break;
  
                case MotionEvent.ACTION_UP:
                      if (mTouchState == TOUCH_STATE_CLICK) {
                            clickChildAt((int) event.getX(), (int) event.getY());
                      } else if (mTouchState == TOUCH_STATE_SCROLL) {
                            // Units of 3000 ms under VelocityTracker's contract, with the speed
                            // capped at 15000.
                            mVelocityTracker.computeCurrentVelocity(PIXELS_PER_SECOND, MAX_VELOCITY);
                            velocity = mVelocityTracker.getXVelocity();
                           
                      }
                      // Runs for clicks too, with velocity 0, so the dynamics settle from the
                      // current position.
                      endTouch(velocity);
                      break;
  
                default:
                      // Cancel and any other action end the gesture with no fling.
                      endTouch(0f);
                      break;
                }
          }
            return handled;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
          super.onLayout(changed, left, top, right, bottom);

          if (mAdapter != null) {

                // Right of the last child minus left of the first is the children's span. Adding
                // the left where positionItems will put the first child gives where the last right
                // edge lands; e.g. span 300, mListLeft -1000 and offset 200 give 300 - 800 < 0.
                if (getChildCount() > 0 && getChildAt(getChildCount() - 1).getRight() - getChildAt(0).getLeft()
                            + mListLeft + mListLeftOffset < 0) {
                      // A jump past every child lays the list out afresh, as a data change does.
                      mFirstItemPosition = 0;
                      mLastItemPosition = -1;
                      startSet = false;
                      removeAllViewsInLayout();
                }

                // With no children, fillListRight starts position 0 at mListLeft and skips by
                // getItemWidth until an item reaches the visible area.
                if (getChildCount() == 0) {
                      // Empty list, fill to the right
                      fillListRight(mListLeft, 0);

                } else {
                      // Offset to adjust set current layout when scrolling
                      int offset = (mListLeft + mListLeftOffset) - getChildAt(0).getLeft();

                      // offset is how far every child moves in this pass. For example, mListLeft
                      // -100, mListLeftOffset 0 and child 0 at 0 give -100. Removal and filling
                      // test current child edges plus offset.
                      removeNonVisibleViews(offset);

                      fillList(offset);
                }

                // Placement comes after removing and adding, because both change mListLeftOffset.
                positionItems();
                invalidate();
          }
    }

    private void startTouch(MotionEvent event) {

          // Remove pending runnables
          removeCallbacks(mDynamicsRunnable);

          mTouchStartX = (int) event.getX();
          mTouchStartY = (int) event.getY();

          // Child 0's left minus mListLeftOffset equals the current list left, the base for this
          // drag's distances.
          mListLeftStart = getChildAt(0).getLeft() - mListLeftOffset;
          // Posted before the state becomes CLICK, but the runnable only runs after the long-press
          // timeout, by which time the state is set.
          startLongPressCheck();

          mVelocityTracker = VelocityTracker.obtain();
          mVelocityTracker.addMovement(event);

          mTouchState = TOUCH_STATE_CLICK;
    }

    private void endTouch(float velocity) {

          // Recycle velocityTracker
          if (mVelocityTracker != null) {
                mVelocityTracker.recycle();
          }

          mVelocityTracker = null;

        // Release position
        if (mDynamicsRunnable == null) {
              // Built once and reused. Each run copies the dynamics position into scrollList and
              // reposts itself every 4 ms until the dynamics report rest within the two
              // tolerances.
              mDynamicsRunnable = new Runnable() {
                public void run() {
                    if (mDynamics != null && getChildCount() > 0) {

                          // Recomputing the start on each step makes scrollList set mListLeft to
                          // exactly the dynamics position.
                          mListLeftStart = getChildAt(0).getLeft() - mListLeftOffset;

                        // Update dynamics and scroll
                              mDynamics.update(AnimationUtils.currentAnimationTimeMillis());

                              scrollList((int) mDynamics.getPosition() - mListLeftStart);
                          if (!mDynamics.isAtRest(VELOCITY_TOLERANCE, POSITION_TOLERANCE)) {
                                postDelayed(this, 4);
                        }
                    }
                }
              };
        }

        if (mDynamics != null) {
            // Seeds the fling from the current list position with the release velocity.
            mDynamics.setState(mListLeft, velocity, AnimationUtils.currentAnimationTimeMillis());
              post(mDynamicsRunnable);
        }

        // Cancels a pending long press, so a release before the timeout is not also taken as a
        // long press.
        removeCallbacks(mLongPressRunnable);
        mTouchState = TOUCH_STATE_RESTING;
    }

    public void scrollList(int scrolledDistance) {

          // Update list position
          mListLeft = mListLeftStart + scrolledDistance;

          // check against bounds
          if (mListLeft > 0) {
                // At a bound the dynamics are reset with zero velocity, so a fling stops there
                // instead of pushing further.
                mListLeft = 0;
                mDynamics.setState(mListLeft, 0, AnimationUtils.currentAnimationTimeMillis());
          }

          // While mMinX is still Integer.MIN_VALUE this only matches that exact value, so the list
          // then has no left bound.
          if (mListLeft <= mMinX) {
                mListLeft = mMinX;
                mDynamics.setState(mListLeft, 0, AnimationUtils.currentAnimationTimeMillis());
          }

          if (mListener != null) {
                // The listener receives mListLeft in pixels.
                mListener.onScroll(HorizontalListView.this, mListLeft);
          }

          // Layout
        requestLayout();
    }
    

    /**
     * Jumps straight to a position: cancels any fling, clamps like scrollList without touching the
     * dynamics, and notifies only when asked.
     */
    public void scrollTo(int listLeft, boolean notifyScroll) {

          // Stop animating
          removeCallbacks(mDynamicsRunnable);

          // Update position
          mListLeft = listLeft;

          // Check against bounds
          if (mListLeft > 0) {
                mListLeft = 0;
          }

          if (mListLeft <= mMinX) {
                mListLeft = mMinX;
          }

          // Layout
          requestLayout();

          if (notifyScroll && mListener != null) {
                mListener.onScroll(HorizontalListView.this, mListLeft);
          }
    }

    public int getFirstVisiblePosition() {
          return mFirstItemPosition;
    }
    
    public int getLastVisiblePosition() {
          // With no children this gives mFirstItemPosition - 1.
          return mFirstItemPosition + getChildCount() - 1;
    }

    /**
     * Linear search over the attached children; returns INVALID_POSITION if the view is not one of
     * them.
     */
    public int getPositionForView(View view) {
          int pos = AdapterView.INVALID_POSITION;

          boolean found = false;
          int i;
          for (i = 0; i < getChildCount(); i++) {
                if (getChildAt(i).equals(view)) {
                      found = true;
                      break;
                }
          }

          if (found) {
                pos = mFirstItemPosition + i;
          }

          return pos;
    }

    private void setSnapPoint() {
      
    	  if (mLastSnapPos == Integer.MIN_VALUE && mLastItemPosition == mAdapter.getCount() - 1) {
                View lastChild = getChildAt(getChildCount() - 1);

                if ((lastChild.getRight()) < getWidth()) {
                      mLastSnapPos = mListLeft;
                      mDynamics.setMinPosition(mLastSnapPos);
                }
          }
    }
    
    /**
     * The runnable is created once. It fires only if the touch is still in the CLICK state, and it
     * hit-tests the touch-down point, not the current one.
     */
    private void startLongPressCheck() {
          if (mLongPressRunnable == null) {
                mLongPressRunnable = new Runnable() {

                      public void run() {
                            if (mTouchState == TOUCH_STATE_CLICK) {

                                  int index = getContainingChildIndex(mTouchStartX, mTouchStartY);

                                  if (index != INVALID_INDEX) {
                                        longClickChild(index);
                                  }
                            }
                      }
                };
          }
          postDelayed(mLongPressRunnable, ViewConfiguration.getLongPressTimeout());
    }

    private boolean startScrollIfNeeded(MotionEvent event) {

          // Check if we have moved far enough that it looks more like a
          // scroll than a tap
          final int x = (int) event.getX();
          // Within 5 pixels either side of the down point the touch is still a tap: down at 100
          // and a move to 105 stays CLICK, while 106 becomes SCROLL and cancels the long press.
          boolean result = x >= (mTouchStartX - TOUCH_SCROLL_THRESHOLD) && x <= (mTouchStartX + TOUCH_SCROLL_THRESHOLD);
          if (result == false) {
                removeCallbacks(mLongPressRunnable);
                mTouchState = TOUCH_STATE_SCROLL;
          }

          return !result;
    }

    /**
     * Hit rects are in this view's coordinates, and the first child containing the point wins;
     * INVALID_INDEX if none does. mRect is reused across calls.
     */
    private int getContainingChildIndex(int x, int y) {
          if (mRect == null) {
                mRect = new Rect();
          }

          for (int index = 0; index < getChildCount(); index++) {
                getChildAt(index).getHitRect(mRect);
                if (mRect.contains(x, y)) {
                      return index;
                }
          }

          return INVALID_INDEX;
    }

    private void clickChildAt(int x, int y) {
          int index = getContainingChildIndex(x, y);
          if (index != INVALID_INDEX) {
                View itemView = getChildAt(index);
                // Child index plus the first attached position gives the adapter position.
                int position = mFirstItemPosition + index;
                long id = mAdapter.getItemId(position);

                // Goes to the AdapterView's own item-click listener.
                performItemClick(itemView, position, id);
          }
    }

    private void longClickChild(final int index) {
          View itemView = getChildAt(index);
          final int position = mFirstItemPosition + index;
          long id = mAdapter.getItemId(position);

          OnItemLongClickListener listener = getOnItemLongClickListener();
          if (listener != null) {
                listener.onItemLongClick(this, itemView, position, id);
          }
    }

    private void removeNonVisibleViews(int offset) {

          // Remove child views that are no longer visible and cache for re-use
          int childCount = getChildCount();
          // Left-side removal runs only when the last attached item is not the adapter's final
          // one, and at least one child is always kept. Each removed child's width moves into
          // mListLeftOffset so the remaining children keep their place; e.g. offset -100 removes a
          // child whose right is 80.
          if (mLastItemPosition != mAdapter.getCount() - 1 && childCount > 1) {
                View firstChild = getChildAt(0);
                while (firstChild != null && firstChild.getRight() + offset < 0) {

                      removeViewInLayout(firstChild);
                      childCount--;

                      mCachedItemViews.addLast(firstChild);
                      mFirstItemPosition++;
                      mListLeftOffset += firstChild.getMeasuredWidth();
                      if (childCount > 1) {
                           firstChild = getChildAt(0);
                      } else {
                            firstChild = null;
                      }
                }
          }

          // Remove right children that are not visible
            if (mFirstItemPosition != 0 && childCount > 1) {
                  // Right-side removal runs only when position 0 is not attached;
                  // mLastItemPosition steps back so that fillListRight re-adds these items later.
                  View lastChild = getChildAt(childCount - 1);
                  while (lastChild != null && lastChild.getLeft() + offset > getWidth()) {
                      removeViewInLayout(lastChild);
                      childCount--;

                      mCachedItemViews.addLast(lastChild);
                      mLastItemPosition--;
                      if (childCount > 1) {
                            lastChild = getChildAt(childCount - 1);
                      } else {
                            lastChild = null;
                      }
                  }
            }
    }

    private void fillList(int offset) {
        int rightEdge = getChildAt(getChildCount() - 1).getRight();

        // Fill the right
        fillListRight(rightEdge, offset);

        int leftEdge = getChildAt(0).getLeft();

          // Fill the left
        fillListLeft(leftEdge, offset);
    }

    private void fillListRight(int rightEdge, final int offset) {
  
          // Steps past attached items while the next left edge, moved by offset, is inside the
          // width and the adapter has more items.
          while (rightEdge + offset < getWidth() && mLastItemPosition < mAdapter.getCount() - 1) {

                // Get next view
              mLastItemPosition++;

                // The width comes from the adapter rather than a measured view, so items left of
                // the screen are skipped without building views; it has to match the width
                // positionItems will measure.
                long width = mAdapter.getItemWidth(mLastItemPosition);

                    // Only add items that reach into the visible area
                    if (width + rightEdge + offset > 0) {
                          
                          // The first item that reaches the screen fixes mListLeftOffset and
                          // mFirstItemPosition. With mListLeft -250 and widths of 100, items 0 and
                          // 1 end at -150 and -50 and are skipped, and item 2 starts at -50,
                          // giving offset 200 and first position 2.
                          if (!startSet) {
                                mListLeftOffset = rightEdge -  mListLeft;
                                mFirstItemPosition = mLastItemPosition;
                                startSet = true;
                          }
                          
                          View newRightchild = mAdapter.getView(mLastItemPosition, getCachedView(), this);
                          addAndMeasureChild(newRightchild, LAYOUT_MODE_RIGHT);
                          if(mLastItemPosition == mAdapter.getCount()-1) {
                        	  // Scroll position at which the last item's right edge meets this
                        	  // view's right edge. For example, mListLeft 0 and a last item ending
                        	  // at 1200 in a 1000-wide view give -200; it is clamped to 0 when
                        	  // everything fits.
                        	  mMinX =   (int) ((mListLeft) - (width + rightEdge + offset - getWidth()));
                        	  
                        	  if(mMinX > 0)
                        		  mMinX = 0;
                          }
                          else {
                        	  mMinX = Integer.MIN_VALUE;
                          }
                    }

                // Advances for skipped items too, so later items' edges stay correct.
                rightEdge = (int) (rightEdge + width);
        }
    }



    private void fillListLeft(int leftEdge, final int offset) {

          // Adds earlier items on the left while the first edge, moved by offset, is right of 0;
          // unlike the right side, this uses measured widths.
          while (leftEdge + offset > 0 && mFirstItemPosition > 0 ) {

            // Get next view
            View newLeftChild = mAdapter.getView(mFirstItemPosition-1, getCachedView(), this);
            addAndMeasureChild(newLeftChild, LAYOUT_MODE_LEFT);

            int childWidth = newLeftChild.getMeasuredWidth();
              leftEdge -= childWidth;
            mFirstItemPosition--;
            mListLeftOffset -= childWidth;
          }
    }

    private void addAndMeasureChild(final View child, final int layoutMode) {
          ViewGroup.LayoutParams params = child.getLayoutParams();
          if (params == null) {
                params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
          }

        // Index 0 prepends and -1 appends, keeping child order equal to adapter order.
        final int index = layoutMode == LAYOUT_MODE_LEFT ? 0 : -1;
        addViewInLayout(child, index, params, true);

          // Passing MeasureSpec.UNSPECIFIED as the whole spec gives size 0 in unspecified mode, so
          // each child reports its own preferred size.
          child.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
    }

    private void positionItems() {
          // Set left based on offset
          int left = mListLeft + mListLeftOffset;

          // Lay children out left to right, centered vertically
          for (int index = 0; index < getChildCount(); index++) {
                
                View child = getChildAt(index);

                int width = child.getMeasuredWidth();
                int height = child.getMeasuredHeight();
                // Centres each child vertically; a child taller than the view gets a negative top.
                int top = (getHeight() - height) / 2;

                child.layout(left, top, left + width, top + height);

                left += width;
          }
    }

    private View getCachedView() {
          // Returns null when the cache is empty, so the adapter inflates a new view.
          return mCachedItemViews.size() == 0 ? null : mCachedItemViews.removeFirst();
    }

}
