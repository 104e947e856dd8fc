/*
 * Wraps a HomeViewModel as a one-argument function value, so code that only holds a Function1 can
 * send HomeAction events to that view model's onAction.
 */
package com.valrifen.checkers.ui.compose.home;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

// Function reference to HomeViewModel::onAction.
final class HomeScreenKt$HomeScreen$3$1$1$1 extends FunctionReferenceImpl implements Function1 {
    HomeScreenKt$HomeScreen$3$1$1$1(Object obj) {
        super(1, obj, HomeViewModel.class, "onAction",
                "onAction(Lcom/valrifen/checkers/ui/compose/home/HomeAction;)V", 0);
    }

    public final void invoke(HomeAction p0) {
        // A null action throws here, before the view model is reached, so onAction never receives
        // null through this object.
        Intrinsics.checkNotNullParameter(p0, "p0");
        ((HomeViewModel) this.receiver).onAction(p0);
    }

    @Override
    public Object invoke(Object p1) {
        invoke((HomeAction) p1);
        return Unit.INSTANCE;
    }
}
