package android.support.v7.widget;

import android.view.View;

/**
 * Stand-in for recyclerview-v7, which is served only as an AAR: just the ViewHolder, a holder of
 * the row's view.
 */
public class RecyclerView {

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }
}
