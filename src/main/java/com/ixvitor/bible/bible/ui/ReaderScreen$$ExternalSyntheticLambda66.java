/*
 * Consumer that captures a ReaderScreen, an int, a String, a ModuleDescriptor, a Book and a
 * VerseRef when built. On accept it passes them, followed by the accepted object cast to
 * Throwable, to a static ReaderScreen method.
 */
package com.ixvitor.bible.bible.ui;

import com.ixvitor.bible.bible.model.Book;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.VerseRef;

import java.util.function.Consumer;

public final /* synthetic */ class ReaderScreen$$ExternalSyntheticLambda66 implements Consumer {
    public final /* synthetic */ ReaderScreen f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ ModuleDescriptor f$3;
    public final /* synthetic */ Book f$4;
    public final /* synthetic */ VerseRef f$5;

    public /* synthetic */ ReaderScreen$$ExternalSyntheticLambda66(ReaderScreen readerScreen, int i, String str, ModuleDescriptor moduleDescriptor, Book book, VerseRef verseRef) {
        this.f$0 = readerScreen;
        this.f$1 = i;
        this.f$2 = str;
        this.f$3 = moduleDescriptor;
        this.f$4 = book;
        this.f$5 = verseRef;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        // A non-Throwable argument fails here with ClassCastException before ReaderScreen is
        // called.
        ReaderScreen.$r8$lambda$jlt26fOsWDxCyY_DhUv1uSDhVyA(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, (Throwable) obj);
    }
}
