/*
 * Builds the floating toolbar for a selection: a top row with a count label and a confirm view,
 * then a bar of action items followed by a More button. populate turns each action id into an icon
 * item, labeled unless icons-only. It places the items in an ActionFlow inside a horizontal
 * scroller and lets the caller decorate each one. ActionFlow measures all items on one line,
 * records every id as rendered, and spreads leftover width into equal gaps, mirrored in
 * right-to-left layouts.
 */
package com.ixvitor.bible.bible.ui;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.i18n.AppText;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

final class ReaderSelectionToolbar {
    /**
     * Maps an action id to the icon and callback shown for it.
     */
    interface ActionResolver {
        BibleActionSheet.Action action(String id);
    }

    /**
     * Called once for each built item, with its id and position, after the item is added.
     */
    interface ItemDecorator {
        void bind(View view, String actionId, int index);
    }

    private ReaderSelectionToolbar() {}

    /**
     * Builds the single-line count label, cut with an ellipsis at the end and at least 32dp tall
     * so it lines up with the 40dp confirm view.
     */
    static TextView count(BibleActivity a, String text) {
        TextView count = BibleUi.text(a, text, 12, 0xFF70758D);
        count.setTypeface(BibleUi.sans(a, 500));
        count.setSingleLine(true);
        count.setEllipsize(TextUtils.TruncateAt.END);
        count.setGravity(Gravity.CENTER_VERTICAL);
        count.setMinHeight(BibleUi.dp(a, 32));
        count.setPadding(0, 0, 0, 0);
        return count;
    }

    /**
     * Stacks a 40dp control row above the full-width actions container. In that row the count
     * takes all the width left after the 40dp square confirm view.
     */
    static LinearLayout create(BibleActivity a, TextView count, LinearLayout actions,
                               View confirm, int accent) {
        LinearLayout root = BibleUi.column(a);
        root.setPadding(BibleUi.dp(a, 8), BibleUi.dp(a, 2), BibleUi.dp(a, 8), BibleUi.dp(a, 2));
        root.setBackground(BibleUi.rounded(a, 0xFFFDFDFF, 20));
        root.setElevation(BibleUi.dp(a, 2));
        LinearLayout controls = BibleUi.row(a);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        controls.setBaselineAligned(false);
        LinearLayout.LayoutParams countParams =
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        countParams.rightMargin = BibleUi.dp(a, 8);
        controls.addView(count, countParams);
        controls.addView(confirm, new LinearLayout.LayoutParams(BibleUi.dp(a, 40), BibleUi.dp(a, 40)));
        root.addView(controls, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, BibleUi.dp(a, 40)));
        root.addView(actions, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return root;
    }

    /**
     * Shorthand for the full overload with bookActions set to false.
     */
    static void populate(BibleActivity a, LinearLayout bar, List<String> actionIds,
                         boolean iconsOnly, int accent, ActionResolver resolver,
                         Runnable extraActions, Set<String> renderedActionIds,
                         ItemDecorator decorator) {
        populate(a, bar, actionIds, false, iconsOnly, accent, resolver,
                extraActions, renderedActionIds, decorator);
    }

    /**
     * Rebuilds bar from scratch. Every id in actionIds becomes an item in a spaced ActionFlow row,
     * the row sits in a horizontal scroller that takes the bar's leftover width, and a fixed More
     * button that runs extraActions comes last.
     */
    static void populate(BibleActivity a, LinearLayout bar, List<String> actionIds,
                         boolean bookActions, boolean iconsOnly, int accent,
                         ActionResolver resolver, Runnable extraActions,
                         Set<String> renderedActionIds, ItemDecorator decorator) {
        // Both the bar and renderedActionIds are cleared first, so calling again replaces the
        // items rather than appending to them.
        bar.removeAllViews();
        renderedActionIds.clear();
        bar.setOrientation(LinearLayout.HORIZONTAL);
        ActionFlow actions = new ActionFlow(a, actionIds, renderedActionIds);
        for (int index = 0; index < actionIds.size(); index++) {
            String id = actionIds.get(index);
            // resolver must return a non-null Action for every id in the list.
            BibleActionSheet.Action action = resolver.action(id);
            String label = ReaderToolbarShortcuts.find(id).shortTitle;
            // With bookActions, the study action uses a separate label string instead of its short
            // title.
            if ("study".equals(id) && bookActions) {
                label = AppText.get(R.string.ui_etudier_le_mot_dbc430b);
            }
            View item = actionItem(a, action.icon, label, action.callback, !iconsOnly);
            // Raises every item to at least 44dp wide, above the 36dp that actionItem sets for
            // icon-only items.
            item.setMinimumWidth(BibleUi.dp(a, 44));
            actions.addView(item, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, BibleUi.dp(a, 48)));
            // Ids are recorded as items are built; ActionFlow later resets the set to all ids each
            // time it measures.
            renderedActionIds.add(id);
            if (decorator != null) decorator.bind(item, id, index);
        }
        HorizontalScrollView scroll = new HorizontalScrollView(a);
        scroll.setHorizontalScrollBarEnabled(false);
        // fillViewport stretches the ActionFlow to the scroller's width when its items fit, so
        // onLayout can spread them apart.
        scroll.setFillViewport(true);
        scroll.setHorizontalFadingEdgeEnabled(true);
        scroll.setFadingEdgeLength(BibleUi.dp(a, 12));
        scroll.addView(actions, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, BibleUi.dp(a, 48)));
        // Zero width with weight 1 gives the scroller all the bar width not taken by the More
        // button.
        bar.addView(scroll, new LinearLayout.LayoutParams(0, BibleUi.dp(a, 48), 1));
        LinearLayout.LayoutParams more = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, BibleUi.dp(a, 48));
        more.leftMargin = BibleUi.dp(a, 6);
        bar.addView(selectionMoreButton(a, iconsOnly, extraActions), more);
    }

    /**
     * More button: an 18dp icon alone in icon-only mode, otherwise a 16dp icon with a text label.
     * Both keep a 48dp minimum height and run more on click.
     */
    private static LinearLayout selectionMoreButton(BibleActivity a, boolean iconsOnly,
                                                    Runnable more) {
        LinearLayout button = BibleUi.row(a);
        button.setGravity(Gravity.CENTER);
        button.setMinimumWidth(BibleUi.dp(a, 44));
        button.setContentDescription(AppText.get(
                R.string.ui_plus_autres_actions_sur_le_passage_99423aa));
        int neutral = 0xFFE4DDFF;
        button.setBackground(BibleUi.ripple(a,
                BibleUi.rounded(a, neutral, iconsOnly ? 20 : 18), 0x337052FF));
        if (iconsOnly) {
            button.setMinimumWidth(BibleUi.dp(a, 44));
            button.setMinimumHeight(BibleUi.dp(a, 48));
            button.addView(new BibleIconView(a, "more", BibleUi.accent(a)),
                    new LinearLayout.LayoutParams(BibleUi.dp(a, 18), BibleUi.dp(a, 18)));
        } else {
            button.setPadding(BibleUi.dp(a, 9), 0, BibleUi.dp(a, 10), 0);
            button.setMinimumHeight(BibleUi.dp(a, 48));
            button.addView(new BibleIconView(a, "more", BibleUi.accent(a)),
                    new LinearLayout.LayoutParams(BibleUi.dp(a, 16), BibleUi.dp(a, 16)));
            TextView label = BibleUi.text(a,
                    AppText.get(R.string.ui_plus_2d05d0f), 11, BibleUi.accent(a));
            label.setTypeface(BibleUi.sans(a, 600));
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            labelParams.leftMargin = BibleUi.dp(a, 4);
            button.addView(label, labelParams);
        }
        button.setOnClickListener(ignored -> more.run());
        BibleUi.pressAnimation(button);
        return button;
    }

    /**
     * Builds one tappable item: an 18dp icon or glyph, plus a single-line label only when
     * labelVisible. The title is always the content description, so icon-only items still carry
     * it.
     */
    private static View actionItem(BibleActivity a, String icon, String title,
                                   Runnable callback, boolean labelVisible) {
        LinearLayout item = BibleUi.row(a);
        item.setGravity(Gravity.CENTER);
        item.setMinimumHeight(BibleUi.dp(a, 48));
        // Icon-only items get a 36dp minimum width and 8dp side padding; labeled items size to
        // their content with 3dp padding.
        item.setMinimumWidth(BibleUi.dp(a, labelVisible ? 0 : 36));
        item.setPadding(BibleUi.dp(a, labelVisible ? 3 : 8), 0,
                BibleUi.dp(a, labelVisible ? 3 : 8), 0);
        View image;
        if (icon.length() == 1 && !Character.isLetterOrDigit(icon.charAt(0))) {
            // A single symbol character is drawn as centered text instead of an icon.
            TextView glyph = BibleUi.text(a, icon, 19, 0xFF111111);
            glyph.setGravity(Gravity.CENTER);
            glyph.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            image = glyph;
        } else {
            image = new BibleIconView(a, icon, BibleUi.textColor(a, 0xFF111111));
        }
        item.addView(image, new LinearLayout.LayoutParams(BibleUi.dp(a, 18), BibleUi.dp(a, 18)));
        if (labelVisible) {
            TextView label = BibleUi.text(a, title, 11, 0xFF111111);
            label.setTypeface(BibleUi.sans(a, 500));
            label.setSingleLine(true);
            label.setEllipsize(TextUtils.TruncateAt.END);
            label.setPadding(BibleUi.dp(a, 4), 0, 0, 0);
            item.addView(label);
        }
        item.setContentDescription(title);
        item.setOnClickListener(ignored -> callback.run());
        BibleUi.pressAnimation(item);
        return item;
    }

    /**
     * Row layout for action items: measures each child at the row height and lays them out in one
     * line, spreading free width evenly between them.
     */
    private static final class ActionFlow extends ViewGroup {
        private final List<String> actionIds;
        private final Set<String> renderedActionIds;
        private final int spacing;
        private final int minimumTouch;
        private final int rowHeight;

        ActionFlow(BibleActivity a, List<String> actionIds,
                   Set<String> renderedActionIds) {
            super(a);
            spacing = BibleUi.dp(a, 6);
            minimumTouch = BibleUi.dp(a, 44);
            rowHeight = BibleUi.dp(a, 48);
            this.actionIds = new ArrayList<>(actionIds);
            this.renderedActionIds = renderedActionIds;
        }

        /**
         * Measures each child at most horizontalSpace wide and exactly rowHeight tall. Returns the
         * summed widths plus the spacing between neighbours: widths 60, 80 and 70 with 12px
         * spacing give 234.
         */
        private int measureItems(int horizontalSpace) {
            int rowWidth = 0;
            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                child.measure(
                        MeasureSpec.makeMeasureSpec(horizontalSpace, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY));
                rowWidth += child.getMeasuredWidth() + (index > 0 ? spacing : 0);
            }
            return rowWidth;
        }

        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            // An unspecified width, such as a horizontal scroller can give its child, is capped at
            // 840dp for measuring children.
            int width = MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED
                    ? BibleUi.dp(getContext(), 840) : MeasureSpec.getSize(widthSpec);
            width = Math.max(1, width - getPaddingLeft() - getPaddingRight());
            // All children are made visible before measuring, so no item stays hidden from an
            // earlier pass.
            for (int index = 0; index < getChildCount(); index++) getChildAt(index).setVisibility(VISIBLE);
            int rowWidth = measureItems(width);
            renderedActionIds.clear();
            renderedActionIds.addAll(actionIds);
            // Under an EXACTLY spec the width is the given size; otherwise it is the content
            // width, capped by the spec.
            setMeasuredDimension(resolveSize(rowWidth + getPaddingLeft() + getPaddingRight(), widthSpec),
                    resolveSize(rowHeight + getPaddingTop() + getPaddingBottom(), heightSpec));
        }

        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int width = Math.max(0, right - left - getPaddingLeft() - getPaddingRight());
            int used = 0;
            int visible = 0;
            for (int index = 0; index < getChildCount(); index++) {
                if (getChildAt(index).getVisibility() == GONE) continue;
                used += getChildAt(index).getMeasuredWidth();
                visible++;
            }
            // Free width is shared out as equal gaps, never smaller than spacing. Width 400 with
            // items 60, 80 and 70 gives used 210 and gap 95, placing the items at 0, 155 and 330.
            float gap = visible > 1 ? Math.max(spacing, (float) (width - used) / (visible - 1)) : 0;
            // The cursor stays a float and is rounded per child, so rounding errors do not add up
            // across items.
            float cursor = 0;
            boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                if (child.getVisibility() == GONE) continue;
                int childWidth = child.getMeasuredWidth();
                int offset = Math.round(cursor);
                // In RTL the same offset is measured from the right edge, which mirrors the order.
                int x = getPaddingLeft() + (rtl ? width - offset - childWidth : offset);
                child.layout(x, getPaddingTop(), x + childWidth, getPaddingTop() + rowHeight);
                cursor += childWidth + gap;
            }
        }
    }
}
