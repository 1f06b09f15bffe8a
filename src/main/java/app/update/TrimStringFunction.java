/*
 * A single-argument function object kept in the shared INSTANCE: it casts its argument to String,
 * checks it under the name p0, and returns StringsKt.trim of it converted with toString.
 */
package app.update;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class TrimStringFunction extends FunctionReferenceImpl implements Function1 {
    public static final TrimStringFunction INSTANCE = new TrimStringFunction(1, StringsKt.class, "trim", "trim(Ljava/lang/String;)Ljava/lang/String;", 1);

    public TrimStringFunction(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }

    @Override
    public final Object invoke(Object obj) {
        String value = (String) obj;
        Intrinsics.checkNotNullParameter(value, "p0");
        return StringsKt.trim((CharSequence) value).toString();
    }
}
