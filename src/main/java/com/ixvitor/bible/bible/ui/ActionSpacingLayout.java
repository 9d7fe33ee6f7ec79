/*
 * Keeps at least 8 dp between neighbouring action views by raising margins before each measure
 * pass. The margin of the later view is raised so that, added to the earlier view's margin, it
 * reaches the gap.
 */
package com.ixvitor.bible.bible.ui;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvitor.bible.R;

/**
 * Garantit un écart minimal entre deux actions voisines.
 */
final class ActionSpacingLayout extends LinearLayout {
    ActionSpacingLayout(Context context) { super(context); }

    /**
     * Hidden children are skipped, so an action after a gone view pairs with the last visible one.
     * Any visible non-action in between breaks the pair. Example at density 1: previous
     * bottomMargin 3 and current topMargin 2 give a new topMargin of 5. Margins only grow, so
     * repeated passes stay stable.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View previousAction = null;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            if (isAction(previousAction) && isAction(child)) {
                // These casts assume every child carries LinearLayout params.
                LayoutParams previous = (LayoutParams) previousAction.getLayoutParams();
                LayoutParams current = (LayoutParams) child.getLayoutParams();
                int requiredGap = BibleUi.dp(getContext(), 8);
                if (getOrientation() == VERTICAL) {
                    current.topMargin = Math.max(current.topMargin, requiredGap - previous.bottomMargin);
                } else {
                    current.setMarginStart(Math.max(current.getMarginStart(), requiredGap - previous.getMarginEnd()));
                }
            }
            previousAction = child;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * A view counts as an action if it is tagged as a card surface, is a Button, or is a clickable
     * non-edit TextView with a background.
     */
    private static boolean isAction(View view) {
        return view != null && (Boolean.TRUE.equals(view.getTag(R.id.bible_card_surface)) ||
                view instanceof Button ||
                (view instanceof TextView && !(view instanceof EditText) &&
                        view.isClickable() && view.getBackground() != null));
    }
}
