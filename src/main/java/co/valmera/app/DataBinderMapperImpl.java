/*
 * Resolves Android data-binding classes for this app's layouts from a layout resource id and the
 * root view's tag. One table turns a layout id into a small index, 1 to 27, that selects a switch
 * case. The other table turns a tag string back into a layout id. getDataBinder first maps the
 * layout id to its index, then checks the view's tag against the tag that layout expects.
 * message_panel is the one layout with two accepted tags, one for its landscape folder, each with
 * its own binding class. collectDependencies returns the mappers of three libraries used alongside
 * this one, and convertBrIdToString knows only the _all variable.
 */
package co.valmera.app;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import databinding.ActivityChangeLangaugeBindingImpl;
import databinding.ActivityLiveSessionBindingImpl;
import databinding.ActivitySignupV2BindingImpl;
import databinding.ChatFragmentBindingImpl;
import databinding.DialogTitleDiscButtonBindingImpl;
import databinding.FragmentLoginPagerBindingImpl;
import databinding.GrowInstituteTooltipLayoutBindingImpl;
import databinding.IncludeGotItLayoutBindingImpl;
import databinding.ItemHeaderBundleLayoutBindingImpl;
import databinding.ItemInlineVideoBindingImpl;
import databinding.ItemLanguageBindingImpl;
import databinding.ItemLiveclassPeopleLayoutBindingImpl;
import databinding.ItemMessageReceivedBindingImpl;
import databinding.ItemMessageSentBindingImpl;
import databinding.ItemPollOptionBindingImpl;
import databinding.ItemPollResultBindingImpl;
import databinding.ItemRaisedHandBindingImpl;
import databinding.ItemRecommendCourseBindingImpl;
import databinding.ItemSectionLayoutBindingImpl;
import databinding.LayoutBottomsheetAppSharabilityBindingImpl;
import databinding.MessageBlockedPanelBindingImpl;
import databinding.MessagePanelBindingImpl;
import databinding.MessagePanelBindingLandImpl;
import databinding.PostersFragmentBindingImpl;
import databinding.RoomFragmentBindingImpl;
import databinding.RvChatLayoutBindingImpl;
import databinding.SessionMenuFragmentBindingImpl;
import databinding.SettingsFragmentBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Each layout here has a single root view; the multi-view overload builds no binding for any of
 * them.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

  /**
   * Index 0 is kept free because SparseIntArray.get returns 0 for a missing key. That is why the
   * indexes start at 1, and 0 means "not one of this app's layouts".
   */
  public static final SparseIntArray layoutIdToIndex = new SparseIntArray(27);

  static {
        // The number is only the switch case in getDataBinder, so every entry must match the case
        // that builds that layout's binding.
        layoutIdToIndex.put(R.layout.activity_change_langauge, 1);
        layoutIdToIndex.put(R.layout.activity_live_session, 2);
        layoutIdToIndex.put(R.layout.activity_signup_v2, 3);
        layoutIdToIndex.put(R.layout.chat_fragment, 4);
        layoutIdToIndex.put(R.layout.dialog_title_disc_button, 5);
        layoutIdToIndex.put(R.layout.fragment_login_pager, 6);
        layoutIdToIndex.put(R.layout.grow_institute_tooltip_layout, 7);
        layoutIdToIndex.put(R.layout.include_got_it_layout, 8);
        layoutIdToIndex.put(R.layout.item_header_bundle_layout, 9);
        layoutIdToIndex.put(R.layout.item_inline_video, 10);
        layoutIdToIndex.put(R.layout.item_language, 11);
        layoutIdToIndex.put(R.layout.item_liveclass_people_layout, 12);
        layoutIdToIndex.put(R.layout.item_message_received, 13);
        layoutIdToIndex.put(R.layout.item_message_sent, 14);
        layoutIdToIndex.put(R.layout.item_poll_option, 15);
        layoutIdToIndex.put(R.layout.item_poll_result, 16);
        layoutIdToIndex.put(R.layout.item_raised_hand, 17);
        layoutIdToIndex.put(R.layout.item_recommend_course, 18);
        layoutIdToIndex.put(R.layout.item_section_layout, 19);
        layoutIdToIndex.put(R.layout.layout_bottomsheet_app_sharability, 20);
        layoutIdToIndex.put(R.layout.message_blocked_panel, 21);
        layoutIdToIndex.put(R.layout.message_panel, 22);
        layoutIdToIndex.put(R.layout.posters_fragment, 23);
        layoutIdToIndex.put(R.layout.room_fragment, 24);
        layoutIdToIndex.put(R.layout.rv_chat_layout, 25);
        layoutIdToIndex.put(R.layout.session_menu_fragment, 26);
        layoutIdToIndex.put(R.layout.settings_fragment, 27);
  }

  /** The layout of each binding tag that getDataBinder checks ("layout/<name>_0"). */
  private static final HashMap<String, Integer> tagToLayoutId = new HashMap<String, Integer>(28);

  static {
    // The 28 tags fit the map's initial capacity of 28. There is one tag per layout, plus a second
    // one for message_panel's landscape variant, so two keys share one layout id.
    tagToLayoutId.put("layout-land/message_panel_0", R.layout.message_panel);
    tagToLayoutId.put("layout/activity_change_langauge_0", R.layout.activity_change_langauge);
    tagToLayoutId.put("layout/activity_live_session_0", R.layout.activity_live_session);
    tagToLayoutId.put("layout/activity_signup_v2_0", R.layout.activity_signup_v2);
    tagToLayoutId.put("layout/chat_fragment_0", R.layout.chat_fragment);
    tagToLayoutId.put("layout/dialog_title_disc_button_0", R.layout.dialog_title_disc_button);
    tagToLayoutId.put("layout/fragment_login_pager_0", R.layout.fragment_login_pager);
    tagToLayoutId.put("layout/grow_institute_tooltip_layout_0", R.layout.grow_institute_tooltip_layout);
    tagToLayoutId.put("layout/include_got_it_layout_0", R.layout.include_got_it_layout);
    tagToLayoutId.put("layout/item_header_bundle_layout_0", R.layout.item_header_bundle_layout);
    tagToLayoutId.put("layout/item_inline_video_0", R.layout.item_inline_video);
    tagToLayoutId.put("layout/item_language_0", R.layout.item_language);
    tagToLayoutId.put("layout/item_liveclass_people_layout_0", R.layout.item_liveclass_people_layout);
    tagToLayoutId.put("layout/item_message_received_0", R.layout.item_message_received);
    tagToLayoutId.put("layout/item_message_sent_0", R.layout.item_message_sent);
    tagToLayoutId.put("layout/item_poll_option_0", R.layout.item_poll_option);
    tagToLayoutId.put("layout/item_poll_result_0", R.layout.item_poll_result);
    tagToLayoutId.put("layout/item_raised_hand_0", R.layout.item_raised_hand);
    tagToLayoutId.put("layout/item_recommend_course_0", R.layout.item_recommend_course);
    tagToLayoutId.put("layout/item_section_layout_0", R.layout.item_section_layout);
    tagToLayoutId.put("layout/layout_bottomsheet_app_sharability_0", R.layout.layout_bottomsheet_app_sharability);
    tagToLayoutId.put("layout/message_blocked_panel_0", R.layout.message_blocked_panel);
    // getLayoutId gives this key and the landscape key the same id; only getDataBinder tells the
    // two apart.
    tagToLayoutId.put("layout/message_panel_0", R.layout.message_panel);
    tagToLayoutId.put("layout/posters_fragment_0", R.layout.posters_fragment);
    tagToLayoutId.put("layout/room_fragment_0", R.layout.room_fragment);
    tagToLayoutId.put("layout/rv_chat_layout_0", R.layout.rv_chat_layout);
    tagToLayoutId.put("layout/session_menu_fragment_0", R.layout.session_menu_fragment);
    tagToLayoutId.put("layout/settings_fragment_0", R.layout.settings_fragment);
  }

  /** The layout id of a binding tag; 0 for a null or unknown tag. */
  @Override
  public int getLayoutId(String tag) {
    // A null tag skips the lookup. For example, "layout/room_fragment_0" gives
    // R.layout.room_fragment, while "layout/room_fragment_1" is not a key and gives 0.
    Integer layoutId = tag == null ? null : tagToLayoutId.get(tag);
    return layoutId == null ? 0 : layoutId;
  }

  /** The name of a binding variable id: only _all (0) is known, as no layout here declares variables of its own. */
  @Override
  public String convertBrIdToString(int localId) {
    return localId == 0 ? "_all" : null;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // Holds the three mappers added below.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(3);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new com.draw.vj.DataBinderMapperImpl());
    result.add(new com.xprep.library.doodling.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // For a layout id outside the table this is 0, and the method returns null without reading the
    // tag.
    int localizedLayoutId = layoutIdToIndex.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // For a layout in the table, an untagged root throws instead of returning null.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        // Each case accepts only the exact tag, including its "_0" suffix. The binding is built
        // from the given component and view, and any other tag throws IllegalArgumentException
        // naming the layout and showing the tag received.
        case  1: {
          if ("layout/activity_change_langauge_0".equals(tag)) {
            return new ActivityChangeLangaugeBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_change_langauge is invalid. Received: " + tag);
        }
        case  2: {
          if ("layout/activity_live_session_0".equals(tag)) {
            return new ActivityLiveSessionBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_live_session is invalid. Received: " + tag);
        }
        case  3: {
          if ("layout/activity_signup_v2_0".equals(tag)) {
            return new ActivitySignupV2BindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_signup_v2 is invalid. Received: " + tag);
        }
        case  4: {
          if ("layout/chat_fragment_0".equals(tag)) {
            return new ChatFragmentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for chat_fragment is invalid. Received: " + tag);
        }
        case  5: {
          if ("layout/dialog_title_disc_button_0".equals(tag)) {
            return new DialogTitleDiscButtonBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_title_disc_button is invalid. Received: " + tag);
        }
        case  6: {
          if ("layout/fragment_login_pager_0".equals(tag)) {
            return new FragmentLoginPagerBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_login_pager is invalid. Received: " + tag);
        }
        case  7: {
          if ("layout/grow_institute_tooltip_layout_0".equals(tag)) {
            return new GrowInstituteTooltipLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for grow_institute_tooltip_layout is invalid. Received: " + tag);
        }
        case  8: {
          if ("layout/include_got_it_layout_0".equals(tag)) {
            return new IncludeGotItLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for include_got_it_layout is invalid. Received: " + tag);
        }
        case  9: {
          if ("layout/item_header_bundle_layout_0".equals(tag)) {
            return new ItemHeaderBundleLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_header_bundle_layout is invalid. Received: " + tag);
        }
        // As in every case, the check uses String.equals on the Object tag, so a non-String tag
        // never matches and falls through to the exception.
        case  10: {
          if ("layout/item_inline_video_0".equals(tag)) {
            return new ItemInlineVideoBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_inline_video is invalid. Received: " + tag);
        }
        case  11: {
          if ("layout/item_language_0".equals(tag)) {
            return new ItemLanguageBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_language is invalid. Received: " + tag);
        }
        case  12: {
          if ("layout/item_liveclass_people_layout_0".equals(tag)) {
            return new ItemLiveclassPeopleLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_liveclass_people_layout is invalid. Received: " + tag);
        }
        case  13: {
          if ("layout/item_message_received_0".equals(tag)) {
            return new ItemMessageReceivedBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_message_received is invalid. Received: " + tag);
        }
        case  14: {
          if ("layout/item_message_sent_0".equals(tag)) {
            return new ItemMessageSentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_message_sent is invalid. Received: " + tag);
        }
        case  15: {
          if ("layout/item_poll_option_0".equals(tag)) {
            return new ItemPollOptionBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_poll_option is invalid. Received: " + tag);
        }
        case  16: {
          if ("layout/item_poll_result_0".equals(tag)) {
            return new ItemPollResultBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_poll_result is invalid. Received: " + tag);
        }
        case  17: {
          if ("layout/item_raised_hand_0".equals(tag)) {
            return new ItemRaisedHandBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_raised_hand is invalid. Received: " + tag);
        }
        case  18: {
          if ("layout/item_recommend_course_0".equals(tag)) {
            return new ItemRecommendCourseBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_recommend_course is invalid. Received: " + tag);
        }
        case  19: {
          if ("layout/item_section_layout_0".equals(tag)) {
            return new ItemSectionLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_section_layout is invalid. Received: " + tag);
        }
        case  20: {
          if ("layout/layout_bottomsheet_app_sharability_0".equals(tag)) {
            return new LayoutBottomsheetAppSharabilityBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for layout_bottomsheet_app_sharability is invalid. Received: " + tag);
        }
        case  21: {
          if ("layout/message_blocked_panel_0".equals(tag)) {
            return new MessageBlockedPanelBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for message_blocked_panel is invalid. Received: " + tag);
        }
        case  22: {
          // Both variants share one layout id, so the tag decides the class.
          // "layout-land/message_panel_0" gives MessagePanelBindingLandImpl and
          // "layout/message_panel_0" gives MessagePanelBindingImpl.
          if ("layout-land/message_panel_0".equals(tag)) {
            return new MessagePanelBindingLandImpl(component, view);
          }
          if ("layout/message_panel_0".equals(tag)) {
            return new MessagePanelBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for message_panel is invalid. Received: " + tag);
        }
        case  23: {
          if ("layout/posters_fragment_0".equals(tag)) {
            return new PostersFragmentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for posters_fragment is invalid. Received: " + tag);
        }
        case  24: {
          if ("layout/room_fragment_0".equals(tag)) {
            return new RoomFragmentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for room_fragment is invalid. Received: " + tag);
        }
        case  25: {
          if ("layout/rv_chat_layout_0".equals(tag)) {
            return new RvChatLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for rv_chat_layout is invalid. Received: " + tag);
        }
        case  26: {
          if ("layout/session_menu_fragment_0".equals(tag)) {
            return new SessionMenuFragmentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for session_menu_fragment is invalid. Received: " + tag);
        }
        // The last index in the table; cases 1 to 27 each either return a binding or throw.
        case  27: {
          if ("layout/settings_fragment_0".equals(tag)) {
            return new SettingsFragmentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for settings_fragment is invalid. Received: " + tag);
        }
      }
    }
    // Only reached when the index is 0, since every case in the switch returns or throws.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // A null or empty array gives null before any lookup.
    if(views == null || views.length == 0) {
      return null;
    }
    // Only the first view's tag is read. For a layout in the table, an untagged first view throws;
    // otherwise the method falls through and the result is null for every layout id.
    int localizedLayoutId = layoutIdToIndex.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }
}
