/*
 * Subclasses media3's TrackSelectionView so a caller passes the disable-option flag in the same
 * init call as the track groups, overrides, format order and listener. SelectionListener adds
 * nothing to media3's listener and only gives callers a local type to implement.
 */
package co.valmera.app.ui.common.offline.manager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.media3.common.Format;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.ui.TrackSelectionView;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

/** A page of the track dialog: media3's track selection view, whose disable option is set with its tracks. */
public class CustomTrackSelectionView extends TrackSelectionView {

    public interface SelectionListener extends TrackSelectionView.TrackSelectionListener {
    }

    public CustomTrackSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Same arguments as the inherited init, plus allowDisableOption, which is applied just before
     * it.
     */
    public void init(List<Tracks.Group> trackGroups, boolean isDisabled, Map<TrackGroup, TrackSelectionOverride> overrides,
                     Comparator<Format> trackFormatComparator, SelectionListener listener, boolean allowDisableOption) {
        setShowDisableOption(allowDisableOption);
        init(trackGroups, isDisabled, overrides, trackFormatComparator, listener);
    }
}
