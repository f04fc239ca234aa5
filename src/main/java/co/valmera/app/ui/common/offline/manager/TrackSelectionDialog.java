/*
 * Builds a bottom-sheet dialog where the user picks video, audio and text tracks, and turns that
 * choice into new TrackSelectionParameters. newInstance calls init, which sorts the given Tracks
 * by supported type and creates one TrackSelectionFragment for each type that has groups.
 * trackFragments and trackTypes hold these pages and feed TrackPagerAdapter. Each fragment keeps
 * its disabled flag and override map current through the selection view's callback. Pressing OK
 * runs the listener built in newInstance, which calls applyOverrides to read every fragment's
 * state back into a copy of the starting parameters, and then the dialog is dismissed.
 */
package co.valmera.app.ui.common.offline.manager;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.MappingTrackSelector;
import androidx.viewpager.widget.ViewPager;

import co.valmera.app.R;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.tabs.TabLayout;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A dialog for selecting tracks.
 */
 public final class TrackSelectionDialog extends BottomSheetDialogFragment {

  /**
   * Receives the parameters that applyOverrides builds when OK is pressed.
   */
  public interface TrackSelectionListener {
    /**
     * Called when tracks are selected.
     *
     * @param trackSelectionParameters The selected {@link TrackSelectionParameters}.
     */
    void onTracksSelected(TrackSelectionParameters trackSelectionParameters);
  }

  public static String TAG = "TrackSelectionDialog";

  /**
   * Fixes the page order. A type can appear in trackTypes, and so as a tab, only in this order;
   * for example, audio and text groups alone give the tabs audio then text.
   */
  public static final ImmutableList<Integer> SUPPORTED_TRACK_TYPES = ImmutableList.of(
          C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT);

  /**
   * Page fragment per track type, keyed by its C.TRACK_TYPE_* value. Only init fills it; the pager
   * and applyOverrides read it.
   */
  public final SparseArray<TrackSelectionFragment> trackFragments = new SparseArray<>();
  /**
   * Track types that got a page, in SUPPORTED_TRACK_TYPES order. A pager position indexes this
   * list first, then trackFragments.
   */
  public final ArrayList<Integer> trackTypes = new ArrayList<>();

  /**
   * Set by init; onOkClicked calls it with BUTTON_POSITIVE before it dismisses the dialog.
   */
  public DialogInterface.OnClickListener okListener;
  public DialogInterface.OnDismissListener onDismissListener;

  /**
   * Stored by init and not read anywhere in the dialog.
   */
  public int selectionId;

  public TrackSelectionDialog() {
    // Retain instance across activity re-creation to prevent losing access to init data.
    setRetainInstance(true);
  }

  public static boolean hasSupportedTracks(Player player) {
    return containsSupportedTrack(player.getCurrentTracks());
  }

  /**
   * Returns true at the first video, audio or text group; an empty group list gives false.
   */
  public static boolean containsSupportedTrack(Tracks tracks) {
    for (Tracks.Group trackGroupInfo : tracks.getGroups()) {
      if (SUPPORTED_TRACK_TYPES.contains(trackGroupInfo.getType())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns a new instance.
   *
   * @param selectionId The id of this selection dialog.
   * @param tracksInfo The tracks to offer for selection.
   * @param trackSelectionParameters The current {@link TrackSelectionParameters} to start from.
   * @param trackSelectionListener Receives the updated parameters when the selection is confirmed.
   * @param onDismissListener A {@link DialogInterface.OnDismissListener} to be invoked when the
   *     dialog is dismissed.
   * @return The dialog.
   */
  public static TrackSelectionDialog newInstance(
      int selectionId,
      Tracks tracksInfo,
      TrackSelectionParameters trackSelectionParameters,
      boolean allowAdaptiveSelections,
      boolean allowMultipleOverrides,
      TrackSelectionListener trackSelectionListener,
      DialogInterface.OnDismissListener onDismissListener,
      boolean allowDisableOption) {
    // init runs before the dialog is shown, so the pages already exist when onCreateView builds
    // the pager.
    TrackSelectionDialog dialog = new TrackSelectionDialog();
    // The OK listener captures the starting parameters and this dialog, so applyOverrides reads
    // the fragments' state at click time, not at creation.
    dialog.init(
        tracksInfo,
        trackSelectionParameters,
        selectionId,
        allowAdaptiveSelections,
        allowMultipleOverrides,
        (dialogInterface, which) ->
            applyOverrides(trackSelectionParameters, dialog, trackSelectionListener, dialogInterface, which),
        onDismissListener,
        allowDisableOption);
    return dialog;
  }

  public static void applyOverrides(
      TrackSelectionParameters trackSelectionParameters,
      TrackSelectionDialog dialog,
      TrackSelectionListener trackSelectionListener,
      DialogInterface dialogInterface,
      int which) {
    // Builds on the parameters passed to newInstance, so settings outside the three track types
    // are kept.
    TrackSelectionParameters.Builder parametersBuilder = trackSelectionParameters.buildUpon();
    for (int i = 0; i < SUPPORTED_TRACK_TYPES.size(); i++) {
      int trackType = SUPPORTED_TRACK_TYPES.get(i);
      // A type without a page reads as not disabled, so it ends up enabled.
      boolean isDisabled = dialog.isTrackTypeDisabled(trackType);
      boolean isTrackTypeDisabled = false;
      if (isDisabled) {
        isTrackTypeDisabled =  true;
      }
      // Every supported type is set enabled or disabled and loses its old overrides, even with no
      // page. Such a type then gets an empty map below, so it ends with no overrides.
      parametersBuilder
              .setTrackTypeDisabled(trackType, isTrackTypeDisabled)
              .clearOverridesOfType(trackType);
      // Reads the fragment's current map, which onTrackSelectionChanged replaces as the user
      // edits.
      Map<TrackGroup, TrackSelectionOverride> overrides = dialog.getOverrides(trackType);
      for (TrackSelectionOverride override : overrides.values()) {
          parametersBuilder.addOverride(override);
      }
    }
    // The listener gets a single build that covers all three types.
    trackSelectionListener.onTracksSelected(parametersBuilder.build());
  }

  /** Sets up one selection page per supported track type found in the given tracks. */
  public final void init(
      Tracks tracksInfo,
      TrackSelectionParameters trackSelectionParameters,
      int selectionId,
      boolean allowAdaptiveSelections,
      boolean allowMultipleOverrides,
      DialogInterface.OnClickListener onClickListener,
      DialogInterface.OnDismissListener onDismissListener,
      boolean allowDisableOption) {
    this.selectionId = selectionId;
    this.okListener = onClickListener;
    this.onDismissListener = onDismissListener;

    // Each supported type scans all groups once. A type with no matching group is skipped and gets
    // no tab or fragment.
    for (int i = 0; i < SUPPORTED_TRACK_TYPES.size(); i++) {
      int trackType = SUPPORTED_TRACK_TYPES.get(i);

      List<Tracks.Group> tracks = new ArrayList<>();
      Iterator<Tracks.Group> iterator = tracksInfo.getGroups().iterator();
      while (iterator.hasNext()) {
        Tracks.Group next = iterator.next();
        if (next.getType() == trackType) {
          next.isSupported(true);
          tracks.add(next);
        }
      }

      if (tracks.isEmpty()) {
        continue;
      }

      TrackSelectionFragment fragment = new TrackSelectionFragment();
      // The disabled state comes from disabledTrackTypes of the starting parameters; setup narrows
      // the shared overrides map for this fragment.
      fragment.setup(
              tracks,
              trackSelectionParameters.disabledTrackTypes.contains(trackType),
              trackSelectionParameters.overrides,
              allowAdaptiveSelections,
              allowMultipleOverrides,
              allowDisableOption);
      // Both collections are appended together, so trackTypes and trackFragments stay in step.
      trackFragments.put(trackType, fragment);
      trackTypes.add(trackType);
    }
  }

  @Override
  public void onDismiss(DialogInterface dialogInterface) {
    // On the OK path this runs after okListener, so onDismissListener always sees the selection
    // already delivered.
    super.onDismiss(dialogInterface);
    onDismissListener.onDismiss(dialogInterface);
  }

  /**
   * Returns false when the type has no page.
   */
  public boolean isTrackTypeDisabled(int trackType) {
    TrackSelectionFragment trackSelectionFragment = trackFragments.get(trackType);
    return trackSelectionFragment != null && trackSelectionFragment.trackDisabled;
  }

  /**
   * Returns the fragment's own map rather than a copy, so changing it changes that fragment's
   * state.
   */
  public Map<TrackGroup, TrackSelectionOverride> getOverrides(int trackType) {
    TrackSelectionFragment trackSelectionFragment = trackFragments.get(trackType);
    return trackSelectionFragment == null ? Collections.emptyMap() : trackSelectionFragment.overrides;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView =  inflater.inflate(R.layout.track_selection_dialog, container, false);
    TabLayout tabLayout = rootView.findViewById(R.id.track_selection_dialog_tab_layout);
    ViewPager viewPager = rootView.findViewById(R.id.track_selection_dialog_view_pager);
    ImageView cancelButton = rootView.findViewById(R.id.close);
    Button okButton = rootView.findViewById(R.id.track_selection_dialog_ok_button);
    // The child fragment manager hosts the page fragments, so the pages belong to this dialog.
    viewPager.setAdapter(new TrackPagerAdapter(getChildFragmentManager()));
    tabLayout.setupWithViewPager(viewPager);
    // Tabs show only with two or more pages; a single page, such as audio alone, hides them.
    tabLayout.setVisibility(trackFragments.size() > 1 ? View.VISIBLE : View.GONE);
    cancelButton.setOnClickListener(v -> onCancelClicked(v));
    okButton.setOnClickListener(v -> onOkClicked(v));
    // The show listener opens the sheet fully. It is attached only if the dialog already exists
    // when the view is created.
    if(getDialog() != null)
    getDialog().setOnShowListener(dialog -> {
      if (getDialog() instanceof BottomSheetDialog) {
        BottomSheetDialog dialog1 = (BottomSheetDialog) getDialog();
        if (dialog1 != null) {
          // Looks up the sheet container by the Material library's id; if it is absent, the sheet
          // keeps its default state.
          FrameLayout bottomSheet = dialog1.findViewById(R.id.design_bottom_sheet);
          if (bottomSheet != null) {
            BottomSheetBehavior bottomDialog = BottomSheetBehavior.from(bottomSheet);
            bottomDialog.setState(BottomSheetBehavior.STATE_EXPANDED);
          }
        }
      }
    });
    return rootView;
  }

  private void onCancelClicked(View v){
    dismiss();
  }

  private void onOkClicked(View v){
    // The listener runs before dismiss, so the new parameters reach the caller before
    // onDismissListener fires.
    okListener.onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
    dismiss();
  }


  /**
   * Returns false for a renderer with no track groups, even one of a supported type; otherwise the
   * renderer's type decides.
   */
  public static boolean hasSupportedRenderer(
      MappingTrackSelector.MappedTrackInfo mappedTrackInfo, int rendererIndex) {
    TrackGroupArray trackGroupArray = mappedTrackInfo.getTrackGroups(rendererIndex);
    if (trackGroupArray.length == 0) {
      return false;
    }
    int trackType = mappedTrackInfo.getRendererType(rendererIndex);

    return isSupportedTrackType(trackType);
  }

  /**
   * Checks the same three types as SUPPORTED_TRACK_TYPES, using a switch.
   */
  public static boolean isSupportedTrackType(int trackType){
    switch (trackType) {
      case C.TRACK_TYPE_VIDEO:
      case C.TRACK_TYPE_AUDIO:
      case C.TRACK_TYPE_TEXT:
        return true;
      default:
        return false;
    }
  }

  /**
   * Delegates to getTrackTypeTitle, so an unsupported type throws.
   */
  public static String getTrackTypeName(Resources resources, int trackType) {
    return getTrackTypeTitle(resources, trackType);
  }

  /**
   * Allows a user to select a set of tracks.
   */
  public static final class TrackSelectionFragment extends Fragment implements CustomTrackSelectionView.SelectionListener {

    /**
     * Groups of a single track type, set by setup before the view is created.
     */
    public List<Tracks.Group> tracks;
    public boolean allowAdaptiveSelections;
    public boolean allowMultipleOverrides;
    public boolean allowDisableOption;
    /**
     * This type's disabled state. It starts from the starting parameters, is then updated by the
     * view callback, and is read by applyOverrides.
     */
    public boolean trackDisabled;
    /**
     * Overrides keyed by TrackGroup; onTrackSelectionChanged replaces the whole map.
     */
    public Map<TrackGroup, TrackSelectionOverride> overrides;

    /** Creates a track selection fragment. */
    public TrackSelectionFragment() {
      // Retain instance across activity re-creation to prevent losing access to init data.
      setRetainInstance(true);
    }

    /**
     * Parameters are taken by position, matching how init passes them: the second is the disabled
     * flag, the fourth is stored as allowAdaptiveSelections and the fifth as
     * allowMultipleOverrides.
     */
    public void setup(
        List<Tracks.Group> tracks,
        boolean allowAdaptiveSelections,
        Map<TrackGroup, TrackSelectionOverride> overrides,
        boolean allowMultipleOverrides,
        boolean allowAdaptiveSelectionsPref,
        boolean allowDisableOption) {
      this.tracks = tracks;
      this.trackDisabled = allowAdaptiveSelections;
      this.allowAdaptiveSelections = allowMultipleOverrides;
      this.allowMultipleOverrides = allowAdaptiveSelectionsPref;
      this.allowDisableOption = allowDisableOption;
      // Copies the filterOverrides result into a new HashMap, so later edits here do not write
      // into the starting parameters' overrides.
      this.overrides = new HashMap<>(
              CustomTrackSelectionView.filterOverrides(overrides, tracks, allowAdaptiveSelectionsPref));
    }

    @Override
    public void onTrackSelectionChanged(boolean isDisabled, Map<TrackGroup, TrackSelectionOverride> overrides) {
      // The fragment object holds this state rather than its view, so the dialog can read it at OK
      // time even after the view is gone.
      this.trackDisabled = isDisabled;
      this.overrides = overrides;
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View rootView = inflater.inflate(R.layout.custom_exo_track_selection_dialog, container, false);
      CustomTrackSelectionView selectionView = rootView.findViewById(R.id.exo_track_selection_view);
      selectionView.setShowDisableOption(true);
      selectionView.setAllowMultipleOverrides(allowMultipleOverrides);
      selectionView.setAllowAdaptiveSelections(allowAdaptiveSelections);
      // Initialises the view from the fragment's stored state, so a recreated view shows the last
      // choice.
      selectionView.init(
          tracks, trackDisabled, overrides, null, /* listener= */ this, allowDisableOption);
      return rootView;
    }
  }

  /**
   * Throws IllegalArgumentException for any type other than video, audio or text.
   */
  public static String getTrackTypeTitle(Resources resources, int trackType) {
    switch (trackType) {
      case C.TRACK_TYPE_VIDEO:
        return resources
            .getString(R.string.exo_track_selection_title_video);

      case C.TRACK_TYPE_AUDIO:
        return resources
            .getString(R.string.exo_track_selection_title_audio);

      case C.TRACK_TYPE_TEXT:
        return resources.getString(R.string.exo_track_selection_title_text);

      default:
        throw new IllegalArgumentException();
    }
  }

  public final class TrackPagerAdapter extends FragmentPagerAdapter {

    public TrackPagerAdapter(FragmentManager fm) {
      super(fm, 1);
    }
    @Override
    public int getCount() {
      // The page count equals the number of types that had groups; it is zero when none did.
      return trackTypes.size();
    }
    @Override
    public CharSequence getPageTitle(int position) {
      // Titles follow trackTypes order; all of those types are supported, so the title lookup does
      // not throw here.
      return getTrackTypeName(getResources(), trackTypes.get(position));
    }

    @Override
    public Fragment getItem(int position) {
      // Returns the fragment built in init instead of a new one, so the state it keeps is what
      // applyOverrides reads.
      return trackFragments.get(trackTypes.get(position));
    }
  }
}
