package android.support.v4.g;

/**
 * Views that run nested scrolling themselves; v stops it through this below level 21.
 */
public interface o
{
    void stopNestedScroll();
}
