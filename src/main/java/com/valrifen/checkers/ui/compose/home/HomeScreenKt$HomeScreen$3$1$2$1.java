package com.valrifen.checkers.ui.compose.home;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

// Function reference to HomeViewModel::onAction.
final class HomeScreenKt$HomeScreen$3$1$2$1 extends FunctionReferenceImpl implements Function1 {
    HomeScreenKt$HomeScreen$3$1$2$1(Object obj) {
        // The object passed in becomes the receiver, which invoke later casts to HomeViewModel; a
        // receiver of another type fails only when the function is first called.
        super(1, obj, HomeViewModel.class, "onAction",
                "onAction(Lcom/valrifen/checkers/ui/compose/home/HomeAction;)V", 0);
    }

    public final void invoke(HomeAction p0) {
        Intrinsics.checkNotNullParameter(p0, "p0");
        ((HomeViewModel) this.receiver).onAction(p0);
    }

    @Override
    public Object invoke(Object p1) {
        // The untyped entry point just casts and delegates, then returns Unit.
        invoke((HomeAction) p1);
        return Unit.INSTANCE;
    }
}
