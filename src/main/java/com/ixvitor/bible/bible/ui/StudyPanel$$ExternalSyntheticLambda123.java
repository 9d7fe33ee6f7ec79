/*
 * A Consumer that holds twelve values captured when it was created. When it receives a
 * StudyPanel.LexicalData, it passes those values in order, followed by the data, to a static
 * StudyPanel method. It keeps no other state, and each call forwards exactly what was captured.
 */
package com.ixvitor.bible.bible.ui;

import android.widget.LinearLayout;

import java.util.Set;
import java.util.function.Consumer;

public final /* synthetic */ class StudyPanel$$ExternalSyntheticLambda123
        implements Consumer {
    public final /* synthetic */ StudyPanel f$0;
    public final /* synthetic */ StudyPanel.StudySection f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ boolean f$3;
    public final /* synthetic */ Set f$4;
    public final /* synthetic */ String f$5;
    public final /* synthetic */ LinearLayout f$6;
    public final /* synthetic */ String f$7;
    public final /* synthetic */ LinearLayout f$8;
    public final /* synthetic */ LinearLayout f$9;
    public final /* synthetic */ boolean[] f$10;
    public final /* synthetic */ LinearLayout f$11;

    /**
     * Stores the arguments in the same order they are later forwarded; the array and the set are
     * shared by reference with the caller.
     */
    public /* synthetic */ StudyPanel$$ExternalSyntheticLambda123(StudyPanel studyPanel, StudyPanel.StudySection studySection, int n, boolean bl, Set set, String string, LinearLayout linearLayout, String string2, LinearLayout linearLayout2, LinearLayout linearLayout3, boolean[] blArray, LinearLayout linearLayout4) {
        this.f$0 = studyPanel;
        this.f$1 = studySection;
        this.f$2 = n;
        this.f$3 = bl;
        this.f$4 = set;
        this.f$5 = string;
        this.f$6 = linearLayout;
        this.f$7 = string2;
        this.f$8 = linearLayout2;
        this.f$9 = linearLayout3;
        this.f$10 = blArray;
        this.f$11 = linearLayout4;
    }

    @Override
    public final void accept(Object object) {
        // The argument is cast to LexicalData, so any other type fails with ClassCastException
        // before the forward.
        StudyPanel.$r8$lambda$s9zE1b3bPFOd1_N01OPjdps8f70(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, (StudyPanel.LexicalData) object);
    }
}
