/*
 * A single-argument function object kept in the shared INSTANCE: it casts its argument to String,
 * checks it under the name p0, and returns h3.f_2.m0 of it converted with toString.
 */
package app.update;

public final class TrimStringFunction extends a3.g implements Z2.l_2 {
    public static final TrimStringFunction INSTANCE = new TrimStringFunction(1, h3.f_2.class, "trim", "trim(Ljava/lang/String;)Ljava/lang/String;", 1);

    public TrimStringFunction(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }

    @Override
    public final Object i(Object obj) {
        String value = (String) obj;
        a3.h_2.e(value, "p0");
        return h3.f_2.m0(value).toString();
    }
}
