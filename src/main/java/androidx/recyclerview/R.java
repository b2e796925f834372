package androidx.recyclerview;

public final class R {
   private R() {
   }

   public static final class attr {
      public static int fastScrollEnabled = 2130903235;
      public static int fastScrollHorizontalThumbDrawable = 2130903236;
      public static int fastScrollHorizontalTrackDrawable = 2130903237;
      public static int fastScrollVerticalThumbDrawable = 2130903238;
      public static int fastScrollVerticalTrackDrawable = 2130903239;
      public static int layoutManager = 2130903301;
      public static int recyclerViewStyle = 2130903465;
      public static int reverseLayout = 2130903470;
      public static int spanCount = 2130903491;
      public static int stackFromEnd = 2130903502;

      private attr() {
      }
   }

   public static final class dimen {
      public static int fastscroll_default_thickness = 2131099738;
      public static int fastscroll_margin = 2131099739;
      public static int fastscroll_minimum_range = 2131099740;
      public static int item_touch_helper_max_drag_scroll_per_frame = 2131099748;
      public static int item_touch_helper_swipe_escape_max_velocity = 2131099749;
      public static int item_touch_helper_swipe_escape_velocity = 2131099750;

      private dimen() {
      }
   }

   public static final class id {
      public static int item_touch_helper_previous_elevation = 2131230976;

      private id() {
      }
   }

   public static final class styleable {
      public static int RecyclerView_android_clipToPadding = 1;
      public static int RecyclerView_android_descendantFocusability = 2;
      public static int RecyclerView_android_orientation = 0;
      public static int RecyclerView_fastScrollEnabled = 3;
      public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
      public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
      public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
      public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
      public static int RecyclerView_layoutManager = 8;
      public static int RecyclerView_reverseLayout = 9;
      public static int RecyclerView_spanCount = 10;
      public static int RecyclerView_stackFromEnd = 11;
      public static int[] RecyclerView = new int[]{16842948, 16842987, 16842993, 2130903235, 2130903236, 2130903237, 2130903238, 2130903239, 2130903301, 2130903470, 2130903491, 2130903502};

      private styleable() {
      }
   }
}
