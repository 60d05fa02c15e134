/*
 * Picks one implementation object when the class loads and forwards every public static call to
 * it, so callers use a single API on any platform level. The implementations form one inheritance
 * chain, from b through c, e, d, f, g, h, i, j and k to a. Each step overrides only the calls it
 * routes to another helper class and inherits the rest. Base b supplies fallbacks built on plain
 * View calls: resolveSize, invalidate, postDelayed with a fixed 10 ms delay, zero results and
 * no-ops. Because the choice is made once in the static initializer, behaviour depends only on the
 * device's SDK level and not on any call order.
 */
package android.support.v4.g;

import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Build;
import android.support.v4.os.BuildCompat;
import android.support.v4.view.NestedScrollingChild;
import android.view.View;

import java.util.WeakHashMap;

public class v
{
    /**
     * The one implementation every static method calls through; assigned only in the static
     * initializer below and never reassigned in this class.
     */
    static l a;
    
    static {
        int sdkInt = Build.VERSION.SDK_INT;
        // The N check runs first and the numeric tiers run in descending order, so the first match
        // wins; for example SDK 22 fails the 23 test, passes the 21 test and gets j, while SDK 10
        // falls through to b.
        if (BuildCompat.isAtLeastN()) {
            v.a = new a();
        }
        else if (sdkInt >= 23) {
            v.a = new k();
        }
        else if (sdkInt >= 21) {
            v.a = new j();
        }
        else if (sdkInt >= 19) {
            v.a = new i();
        }
        else if (sdkInt >= 18) {
            v.a = new h();
        }
        else if (sdkInt >= 17) {
            v.a = new g();
        }
        else if (sdkInt >= 16) {
            v.a = new f();
        }
        else if (sdkInt >= 15) {
            v.a = new d();
        }
        else if (sdkInt >= 14) {
            v.a = new e();
        }
        else if (sdkInt >= 11) {
            v.a = new c();
        }
        else {
            v.a = new b();
        }
    }
    
    /**
     * On b the childState argument is ignored and View.resolveSize decides the result; from c
     * upward all three values go to x.a.
     */
    public static int a(final int size, final int measureSpec, final int childState) {
        return v.a.a(size, measureSpec, childState);
    }
    
    public static void a(final View view) {
        v.a.a(view);
    }
    
    public static void a(final View view, final float value) {
        v.a.a(view, value);
    }
    
    public static void a(final View view, final int layerType, final Paint paint) {
        v.a.a(view, layerType, paint);
    }
    
    public static void a(final View view, final ColorStateList list) {
        v.a.a(view, list);
    }
    
    public static void a(final View view, final PorterDuff.Mode mode) {
        v.a.a(view, mode);
    }
    
    public static void a(final View view, final android.support.v4.g.b delegate) {
        v.a.a(view, delegate);
    }
    
    /**
     * On b, c, e and d this posts with the delay returned by the implementation's a(); from f
     * upward the call goes to z.a instead.
     */
    public static void a(final View view, final Runnable runnable) {
        v.a.a(view, runnable);
    }
    
    /**
     * On b the fixed 10 ms is added to the caller's delay, so a request for 100 ms posts after 110
     * ms; from f upward z.a handles it.
     */
    public static void a(final View view, final Runnable runnable, final long delayMillis) {
        v.a.a(view, runnable, delayMillis);
    }
    
    public static void a(final View view, final boolean flag) {
        v.a.a(view, flag);
    }
    
    public static int b(final View view) {
        return v.a.b(view);
    }
    
    public static int c(final View view) {
        return v.a.c(view);
    }
    
    public static int d(final View view) {
        return v.a.d(view);
    }
    
    public static float e(final View view) {
        return v.a.e(view);
    }
    
    public static int f(final View view) {
        return v.a.f(view);
    }
    
    /**
     * From e upward one ah object is cached per view, so repeated calls return the same instance;
     * b builds a fresh one on every call.
     */
    public static ah g(final View view) {
        return v.a.g(view);
    }
    
    public static int h(final View view) {
        return v.a.h(view);
    }
    
    /**
     * A no-op on b, routed to z.c from f upward and to ac.a from j upward, because j overrides f's
     * version.
     */
    public static void i(final View view) {
        v.a.i(view);
    }
    
    public static void j(final View view) {
        v.a.j(view);
    }
    
    public static ColorStateList k(final View view) {
        return v.a.k(view);
    }
    
    public static PorterDuff.Mode l(final View view) {
        return v.a.l(view);
    }
    
    /**
     * On b only NestedScrollingChild views are affected; from j upward the call goes to ac.d for
     * any view.
     */
    public static void m(final View view) {
        v.a.m(view);
    }
    
    public static boolean n(final View view) {
        return v.a.n(view);
    }
    
    /**
     * Routes size resolution, the delay value, the float and boolean setters, the layer-type call
     * and the c, d, e and j calls to x; everything else is inherited from b.
     */
    static class c extends b
    {
        @Override
        public int a(final int size, final int measureSpec, final int childState) {
            return x.a(size, measureSpec, childState);
        }
        
        /**
         * b's post methods call this.a() virtually, so on c, e and d the posting delay comes from
         * x.a() rather than the fixed 10 ms.
         */
        @Override
        long a() {
            return x.a();
        }
        
        @Override
        public void a(final View view, final float value) {
            x.a(view, value);
        }
        
        @Override
        public void a(final View view, final int layerType, final Paint paint) {
            x.a(view, layerType, paint);
        }
        
        @Override
        public void a(final View view, final boolean flag) {
            x.a(view, flag);
        }
        
        @Override
        public int c(final View view) {
            return x.a(view);
        }
        
        @Override
        public int d(final View view) {
            return x.b(view);
        }
        
        @Override
        public float e(final View view) {
            return x.c(view);
        }
        
        @Override
        public void j(final View view) {
            x.d(view);
        }
    }
    
    static class e extends c
    {
        static boolean b = false;
        
        @Override
        public void a(final View view, final android.support.v4.g.b delegate) {
            // A null delegate is passed on as null; otherwise the value from delegate.a() is
            // passed, not the delegate itself.
            y.a(view, (delegate == null) ? null : delegate.a());
        }
        
        @Override
        public ah g(final View view) {
            // The map inherited from b is created lazily on the first call. Its weak keys let a
            // view and its cached ah be collected once nothing else holds the view.
            if (this.a == null) {
                this.a = new WeakHashMap<View, ah>();
            }
            ah info;
            if ((info = this.a.get(view)) == null) {
                info = new ah(view);
                this.a.put(view, info);
            }
            return info;
        }
    }
    
    /**
     * Adds nothing, so SDK 15 behaves exactly like e at SDK 14.
     */
    static class d extends e
    {
    }
    
    /**
     * Moves the invalidate call, both post methods and the f and i calls to z, so from here on b's
     * 10 ms offset no longer applies to posting.
     */
    static class f extends d
    {
        @Override
        public void a(final View view) {
            z.a(view);
        }
        
        @Override
        public void a(final View view, final Runnable runnable) {
            z.a(view, runnable);
        }
        
        @Override
        public void a(final View view, final Runnable runnable, final long delayMillis) {
            z.a(view, runnable, delayMillis);
        }
        
        @Override
        public int f(final View view) {
            return z.b(view);
        }
        
        @Override
        public void i(final View view) {
            z.c(view);
        }
    }
    
    /**
     * Adds only the b and h calls, both routed to aa; below this level both return 0.
     */
    static class g extends f
    {
        @Override
        public int b(final View view) {
            return aa.a(view);
        }
        
        @Override
        public int h(final View view) {
            return aa.b(view);
        }
    }
    
    /**
     * Adds nothing, so SDK 18 behaves like g.
     */
    static class h extends g
    {
    }
    
    /**
     * Adds only the n call, routed to ab; below this level n goes to w.d.
     */
    static class i extends h
    {
        @Override
        public boolean n(final View view) {
            return ab.a(view);
        }
    }
    
    /**
     * Routes the ColorStateList and PorterDuff.Mode setters and getters, plus the i and m calls,
     * to ac instead of w or z.
     */
    static class j extends i
    {
        @Override
        public void a(final View view, final ColorStateList list) {
            ac.a(view, list);
        }
        
        @Override
        public void a(final View view, final PorterDuff.Mode mode) {
            ac.a(view, mode);
        }
        
        @Override
        public void i(final View view) {
            ac.a(view);
        }
        
        @Override
        public ColorStateList k(final View view) {
            return ac.b(view);
        }
        
        @Override
        public PorterDuff.Mode l(final View view) {
            return ac.c(view);
        }
        
        @Override
        public void m(final View view) {
            ac.d(view);
        }
    }
    
    /**
     * Adds nothing, so SDK 23 behaves like j.
     */
    static class k extends j
    {
    }
    
    /**
     * Adds nothing; selected for N and later, it behaves like k and j.
     */
    static class a extends k
    {
    }
    
    /**
     * Base of the chain and the implementation used below SDK 11; every method here is either a
     * plain View call, a call to w, a constant or a no-op.
     */
    static class b implements l
    {
        /**
         * Cache for the g call; only e and its subclasses create and fill it, and b's own g never
         * reads it.
         */
        WeakHashMap<View, ah> a = null;
        
        @Override
        public int a(final int size, final int measureSpec, final int childState) {
            return View.resolveSize(size, measureSpec);
        }
        
        /**
         * Extra delay in milliseconds that both of b's post methods add.
         */
        long a() {
            return 10L;
        }
        
        @Override
        public void a(final View view) {
            view.invalidate();
        }
        
        /**
         * The float setter, layer-type, delegate, boolean, i and j calls all do nothing at this
         * level, so callers below SDK 11 see no effect.
         */
        @Override
        public void a(final View view, final float value) {
        }
        
        @Override
        public void a(final View view, final int layerType, final Paint paint) {
        }
        
        @Override
        public void a(final View view, final ColorStateList list) {
            w.a(view, list);
        }
        
        @Override
        public void a(final View view, final PorterDuff.Mode mode) {
            w.a(view, mode);
        }
        
        @Override
        public void a(final View view, final android.support.v4.g.b delegate) {
        }
        
        @Override
        public void a(final View view, final Runnable runnable) {
            view.postDelayed(runnable, this.a());
        }
        
        @Override
        public void a(final View view, final Runnable runnable, final long delayMillis) {
            view.postDelayed(runnable, this.a() + delayMillis);
        }
        
        @Override
        public void a(final View view, final boolean flag) {
        }
        
        @Override
        public int b(final View view) {
            return 0;
        }
        
        @Override
        public int c(final View view) {
            // Returns the measured width unchanged; c replaces it with x.a.
            return view.getMeasuredWidth();
        }
        
        @Override
        public int d(final View view) {
            return 0;
        }
        
        @Override
        public float e(final View view) {
            return 0.0f;
        }
        
        @Override
        public int f(final View view) {
            return w.c(view);
        }
        
        @Override
        public ah g(final View view) {
            // No caching at this level: each call builds a new ah for the view.
            return new ah(view);
        }
        
        @Override
        public int h(final View view) {
            return 0;
        }
        
        @Override
        public void i(final View view) {
        }
        
        @Override
        public void j(final View view) {
        }
        
        @Override
        public ColorStateList k(final View view) {
            return w.a(view);
        }
        
        @Override
        public PorterDuff.Mode l(final View view) {
            return w.b(view);
        }
        
        @Override
        public void m(final View view) {
            // Only views implementing NestedScrollingChild are told to stop; others are left as they are.
            if (view instanceof NestedScrollingChild) {
                ((NestedScrollingChild)view).stopNestedScroll();
            }
        }
        
        @Override
        public boolean n(final View view) {
            return w.d(view);
        }
    }
    
    /**
     * Contract all implementations fulfil; the static methods of v mirror it one to one, so any
     * method added here needs a forwarding method in v and a fallback in b.
     */
    interface l
    {
        int a(final int size, final int measureSpec, final int childState);
        
        void a(final View view);
        
        void a(final View view, final float value);
        
        void a(final View view, final int layerType, final Paint paint);
        
        void a(final View view, final ColorStateList list);
        
        void a(final View view, final PorterDuff.Mode mode);
        
        void a(final View view, final android.support.v4.g.b delegate);
        
        void a(final View view, final Runnable runnable);
        
        void a(final View view, final Runnable runnable, final long delayMillis);
        
        void a(final View view, final boolean flag);
        
        int b(final View view);
        
        int c(final View view);
        
        int d(final View view);
        
        float e(final View view);
        
        int f(final View view);
        
        ah g(final View view);
        
        int h(final View view);
        
        void i(final View view);
        
        void j(final View view);
        
        ColorStateList k(final View view);
        
        PorterDuff.Mode l(final View view);
        
        void m(final View view);
        
        boolean n(final View view);
    }
}
