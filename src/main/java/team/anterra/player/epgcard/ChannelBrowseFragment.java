/*
 * Hosts a leanback vertical grid as the main content of a BrowseSupportFragment, which reaches it
 * through the MainFragmentAdapter. setGridPresenter must be called before the view is created,
 * because onViewCreated builds the grid's view holder from that presenter and binds whatever
 * adapter is already set; setAdapter rebinds later data changes. Selection events pass through an
 * internal listener that can lock scrolling at a configured row. It tracks the selected position,
 * shows the host's title only while the selected item is the first in its row, and then forwards
 * the event to the caller's listener. The remaining setters adjust padding, alignment and width of
 * the dock that holds the grid.
 */
package team.anterra.player.epgcard;

import android.os.Bundle;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.BaseGridView;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnChildLaidOutListener;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.leanback.widget.VerticalGridView;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import team.halva.android.stb.home.tvplayerplus.release.R;

public class ChannelBrowseFragment extends Fragment implements BrowseSupportFragment.MainFragmentAdapterProvider {
    private ObjectAdapter adapter;
    private VerticalGridPresenter gridPresenter;
    private VerticalGridPresenter.ViewHolder gridViewHolder;
    private OnItemViewSelectedListener onItemSelectedListener;
    private OnItemViewClickedListener onItemClickedListener;
    /**
     * -1 means no selection yet; updateAdapter restores a selection only when this is not -1.
     */
    private int selectedPosition = -1;
    ViewGroup gridDock;
    /**
     * Left padding from the layout, captured in onViewCreated so full-width mode can go back to
     * it, while contentPadding is the value used in compact mode.
     */
    int dockPaddingLeft;
    int contentPadding;
    /**
     * Set before start and applied once by onStart, which then clears it.
     */
    Integer pendingPosition;
    SidePanelCheck visibilityCheck;

    private BrowseSupportFragment.MainFragmentAdapter mainFragmentAdapter = new BrowseSupportFragment.MainFragmentAdapter(this) {
        @Override
        public void setEntranceTransitionState(boolean state) {
            ChannelBrowseFragment.this.setEntranceTransitionState(state);
        }
    };

    /**
     * While null the scroll-lock logic is skipped, and isAdjacentMove and lastSelectedPosition are
     * not updated.
     */
    Integer scrollLockPosition = null;
    boolean isAdjacentMove = true;
    int lastSelectedPosition = 0;

    private final OnItemViewSelectedListener internalSelectedListener = new OnItemViewSelectedListener() {
        @Override
        public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                RowPresenter.ViewHolder rowViewHolder, Row row) {
            if (gridViewHolder != null && gridViewHolder.getGridView() != null) {
                BaseGridView gv = gridViewHolder.getGridView();
                int position = gv.getSelectedPosition();
                // Scrolling freezes only when the selection reaches the lock row by moving exactly
                // one step forward: with lock 5, moving from 4 to 5 disables it, while jumping
                // from 2 to 5 or stepping back from 6 to 5 leaves it enabled, and any other row
                // re-enables it.
                if (scrollLockPosition != null) {
                    isAdjacentMove = position - 1 == lastSelectedPosition;
                    lastSelectedPosition = position;
                    if (isAdjacentMove && position == scrollLockPosition) {
                        gv.setScrollEnabled(false);
                    } else {
                        gv.setScrollEnabled(true);
                    }
                }
                gridOnItemSelected(position);
                if (onItemSelectedListener != null) {
                    onItemSelectedListener.onItemSelected(itemViewHolder, item, rowViewHolder, row);
                }
            }
        }
    };

    private final OnChildLaidOutListener childLaidOutListener =
            new OnChildLaidOutListener() {
                @Override
                public void onChildLaidOut(ViewGroup parent, View view, int position, long id) {
                    // showOrHideTitle does nothing while the selected item has no view holder, so
                    // the title is rechecked once position 0 has been laid out.
                    if (position == 0) {
                        showOrHideTitle();
                    }
                }
            };

    /**
     * Only the left padding changes; the other three sides are kept.
     */
    private void applyDockPadding(int left) {
        gridDock.setPadding(left, gridDock.getPaddingTop(),
                gridDock.getPaddingRight(), gridDock.getPaddingBottom());
    }

    /**
     * Repeated events for the same position leave the title alone.
     */
    private void gridOnItemSelected(int position) {
        if (position != this.selectedPosition) {
            this.selectedPosition = position;
            showOrHideTitle();
        }
    }

    private void showOrHideTitle() {
        if (gridViewHolder == null || gridViewHolder.getGridView() == null) {
            return;
        }
        VerticalGridView listView = gridViewHolder.getGridView();
        if (listView.findViewHolderForAdapterPosition(selectedPosition) == null) {
            return;
        }
        // The title is shown only when no item sits before the selection in its row, that is, when
        // the selection is the first item of its row.
        if (!listView.hasPreviousViewInSameRow(selectedPosition)) {
            mainFragmentAdapter.getFragmentHost().showTitleView(true);
        } else {
            mainFragmentAdapter.getFragmentHost().showTitleView(false);
        }
    }

    /**
     * Does nothing before the view exists; an adapter set earlier is bound by onViewCreated, and
     * the stored selection is restored after each rebind.
     */
    private void updateAdapter() {
        if (gridViewHolder != null) {
            gridPresenter.onBindViewHolder(gridViewHolder, adapter);
            if (gridViewHolder.getGridView() != null) {
                if (selectedPosition != -1) {
                    gridViewHolder.getGridView().setSelectedPosition(selectedPosition);
                }
            }
        }
    }

    public void setSidePadding(int x) {
        contentPadding = x;
        applyDockPadding(contentPadding);
    }

    /**
     * Needs the view to be created, since the view holder is used directly. Item offset percent 0
     * with padding aligns each item's top edge to a window key line placed at offset pixels, with
     * the percentage disabled (-1) so only the pixel offset counts, and low-edge window alignment
     * is used; lock is stored for the selection listener.
     */
    public void setMaxGridHeight(int offset, int lock) {
        scrollLockPosition = lock;
        VerticalGridView list = gridViewHolder.getGridView();
        if (list != null) {
            list.setItemAlignmentOffsetPercent(0);
            list.setWindowAlignment(BaseGridView.WINDOW_ALIGN_LOW_EDGE);
            list.setWindowAlignmentOffset(offset);
            list.setWindowAlignmentOffsetPercent(-1);
            list.setItemAlignmentOffsetWithPadding(true);
        }
    }

    public void setVisibilityCheck(SidePanelCheck x) {
        visibilityCheck = x;
    }

    /**
     * Moves the top padding from the grid to its parent and turns off clipping there, so items
     * scrolled into that padding stay visible; needs a created view.
     */
    public void setTopPadding(int px) {
        ViewGroup grid = gridViewHolder.getGridView();
        if (grid != null) {
            grid.setPadding(grid.getPaddingLeft(), 0, grid.getPaddingRight(), grid.getPaddingBottom());
            ViewGroup gridParent = (ViewGroup) grid.getParent();
            gridParent.setPadding(gridParent.getPaddingLeft(), px, gridParent.getPaddingRight(), gridParent.getPaddingBottom());
            gridParent.setClipChildren(false);
            gridParent.setClipToPadding(false);
        }
    }

    /**
     * Full width stretches the dock and restores its original left padding; otherwise it wraps its
     * content and uses contentPadding. The dock's layout params must be FrameLayout params.
     */
    public void setFullWidth(boolean value) {
        if (gridDock == null) {
            return;
        }
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) gridDock.getLayoutParams();
        if (value) {
            layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
            applyDockPadding(dockPaddingLeft);
        } else {
            layoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
            applyDockPadding(contentPadding);
        }
        gridDock.setLayoutParams(layoutParams);
        gridDock.requestLayout();
    }

    public void setInitialPosition(int position) {
        pendingPosition = position;
    }

    public VerticalGridView getGridView() {
        return gridViewHolder != null ? gridViewHolder.getGridView() : null;
    }

    public ObjectAdapter getAdapter() {
        return adapter;
    }

    @Override
    public BrowseSupportFragment.MainFragmentAdapter getMainFragmentAdapter() {
        return mainFragmentAdapter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_abstract_grid, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        gridViewHolder = null;
    }

    /**
     * When the visibility check reports compact, the grid drops to wrap-content width, and
     * otherwise it fills the width.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (pendingPosition != null) {
            setSelectedPosition(pendingPosition, true);
            showOrHideTitle();
        }
        if (visibilityCheck != null) {
            setFullWidth(!visibilityCheck.isCompact());
        }
        pendingPosition = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        gridDock = view.findViewById(R.id.browse_grid_dock);
        // Captured before any padding change so it keeps the layout's own value.
        dockPaddingLeft = gridDock.getPaddingLeft();
        gridViewHolder = gridPresenter.onCreateViewHolder(gridDock);
        if (gridViewHolder != null) {
            gridDock.addView(gridViewHolder.view);
            if (this.gridViewHolder.getGridView() != null) {
                this.gridViewHolder.getGridView().setOnChildLaidOutListener(childLaidOutListener);
            }
        }
        // The host is notified before the adapter is bound.
        getMainFragmentAdapter().getFragmentHost().notifyViewCreated(mainFragmentAdapter);
        updateAdapter();
    }

    public void setAdapter(ObjectAdapter adapter) {
        this.adapter = adapter;
        updateAdapter();
    }

    void setEntranceTransitionState(boolean state) {
        gridPresenter.setEntranceTransitionState(gridViewHolder, state);
    }

    public void setGridPresenter(VerticalGridPresenter gridPresenter) {
        if (gridPresenter == null) {
            throw new IllegalArgumentException("Grid presenter may not be null");
        }
        this.gridPresenter = gridPresenter;
        // A click listener set before the presenter is applied here, so the two setters can be
        // called in either order.
        this.gridPresenter.setOnItemViewSelectedListener(internalSelectedListener);
        if (onItemClickedListener != null) {
            this.gridPresenter.setOnItemViewClickedListener(onItemClickedListener);
        }
    }

    public void setOnItemViewClickedListener(OnItemViewClickedListener listener) {
        onItemClickedListener = listener;
        if (gridPresenter != null) {
            gridPresenter.setOnItemViewClickedListener(onItemClickedListener);
        }
    }

    /**
     * Called from the internal selection listener after its own handling.
     */
    public void setOnItemViewSelectedListener(OnItemViewSelectedListener listener) {
        onItemSelectedListener = listener;
    }

    /**
     * The position is stored even before the grid or its adapter exists, so updateAdapter can
     * apply it later. The grid is moved only when its selection differs, and with smooth true it
     * also requests focus.
     */
    public void setSelectedPosition(int position, boolean smooth) {
        selectedPosition = position;
        if (gridViewHolder != null && gridViewHolder.getGridView() != null
                && gridViewHolder.getGridView().getAdapter() != null) {
            VerticalGridView gridView = gridViewHolder.getGridView();
            if (gridView != null && gridView.getSelectedPosition() != position) {
                gridView.setSelectedPosition(position);
                if (smooth) {
                    gridView.requestFocus();
                }
            }
        }
    }

    public interface SidePanelCheck {
        boolean isCompact();
    }

}
