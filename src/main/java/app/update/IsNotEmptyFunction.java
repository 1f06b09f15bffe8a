/*
 * A single-argument function object kept in the shared INSTANCE: it casts its argument to String
 * and returns Boolean true exactly when its length is above zero, so an empty string gives false.
 */
package app.update;

public final class IsNotEmptyFunction extends a3.g implements Z2.l_2 {
    public static final IsNotEmptyFunction INSTANCE = new IsNotEmptyFunction(1, h3.f_2.class, "isNotEmpty", "isNotEmpty(Ljava/lang/CharSequence;)Z", 1);

    public IsNotEmptyFunction(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }

    @Override
    public final Object i(Object obj) {
        String value = (String) obj;
        a3.h_2.e(value, "p0");
        return Boolean.valueOf(value.length() > 0);
    }
}
