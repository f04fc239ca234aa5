/*
 * Turns touches on a RecyclerView into item tap and long-press callbacks carrying the touched
 * child and its adapter position. onInterceptTouchEvent feeds events that land on a child to a
 * GestureDetector, and a tap fires when the detector accepts the up event. Long presses arrive
 * through the nested GestureListener.
 */
package co.valmera.app.ui.common.chat.chatwindow

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class RecyclerItemClickListener(
    context: Context?,
    recyclerView: RecyclerView,
    listener: OnItemClickListener?
) : RecyclerView.OnItemTouchListener {

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
        fun onItemLongClick(view: View, position: Int)
    }

    private val listener: OnItemClickListener?
    private val gestureDetector: GestureDetector

    init {
        this.listener = listener
        this.gestureDetector = GestureDetector(context, GestureListener(recyclerView, this))
    }

    /**
     * Always returns false so the RecyclerView keeps scrolling and children still get touches; the
     * detector sees an event only when a child is under it and a listener is set.
     */
    override fun onInterceptTouchEvent(recyclerView: RecyclerView, motionEvent: MotionEvent): Boolean {
        val view = recyclerView.findChildViewUnder(motionEvent.x, motionEvent.y)
        if (view != null && listener != null && gestureDetector.onTouchEvent(motionEvent)) {
            // The position is passed unchecked and can be RecyclerView.NO_POSITION.
            listener.onItemClick(view, recyclerView.getChildAdapterPosition(view))
        }
        return false
    }

    override fun onTouchEvent(recyclerView: RecyclerView, motionEvent: MotionEvent) {}

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
        // Nothing to do here
    }

    private class GestureListener(
        private val recyclerView: RecyclerView,
        private val touchListener: RecyclerItemClickListener
    ) : GestureDetector.SimpleOnGestureListener() {

        /**
         * Returning true makes the detector accept the up event of a tap, which is what fires
         * onItemClick.
         */
        override fun onSingleTapUp(motionEvent: MotionEvent): Boolean {
            return true
        }

        override fun onLongPress(motionEvent: MotionEvent) {
            val view = recyclerView.findChildViewUnder(motionEvent.x, motionEvent.y)
            if (view != null && touchListener.listener != null) {
                touchListener.listener.onItemLongClick(view, recyclerView.getChildAdapterPosition(view))
            }
        }
    }
}
