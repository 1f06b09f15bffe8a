/*
 * A single-argument function object kept in the shared INSTANCE: it casts its argument to String
 * and returns Boolean true exactly when its length is above zero, so an empty string gives false.
 */
package app.update;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class IsNotEmptyFunction extends FunctionReferenceImpl implements Function1 {
    public static final IsNotEmptyFunction INSTANCE = new IsNotEmptyFunction(1, StringsKt.class, "isNotEmpty", "isNotEmpty(Ljava/lang/CharSequence;)Z", 1);

    public IsNotEmptyFunction(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }

    @Override
    public final Object invoke(Object obj) {
        String value = (String) obj;
        Intrinsics.checkNotNullParameter(value, "p0");
        return Boolean.valueOf(value.length() > 0);
    }
}
