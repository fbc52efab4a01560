package android.support.v4.view;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.Log;
import android.view.MenuItem;

import com.mivorio.dev619794.app683962.R;

/**
 * Static setters for MenuItem properties that can be called on any API level. A call the running
 * platform cannot honour is dropped silently instead of throwing.
 */
public final class MenuItemCompat
{
  static MenuItemCompatImpl IMPL;
  
  /**
   * Chosen once, when the class loads. The platform MenuItem setters used by the API 26 variant
   * exist only from SDK 26, so calling them on older devices would fail at runtime.
   */
  static
  {
    if (Build.VERSION.SDK_INT >= 26)
    {
      IMPL = new MenuItemCompatApi26Impl();
    }
    else
    {
      IMPL = new MenuItemCompatBaseImpl();
    }
  }
  
  /**
   * Clears the item's action view and returns whatever setActionView returns.
   */
  @Deprecated
  public static MenuItem a(MenuItem paramMenuItem)
  {
    return paramMenuItem.setActionView(null);
  }
  
  /**
   * Replaces the action view with the actionbar_indeterminate_progress layout.
   */
  @Deprecated
  public static MenuItem b(MenuItem paramMenuItem)
  {
    return paramMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
  }
  
  public static MenuItem setActionProvider(MenuItem paramMenuItem, b_2 paramProvider)
  {
    // Only instances of android.support.v4.b.a.b can take a provider; there is no fallback through
    // IMPL.
    if ((paramMenuItem instanceof android.support.v4.b.a.b)) {
      return ((android.support.v4.b.a.b)paramMenuItem).a(paramProvider);
    }
    // Any other item is returned unchanged after logging a warning, so callers never see an
    // exception here.
    Log.w("MenuItemCompat", "setActionProvider: item does not implement SupportMenuItem; ignoring");
    return paramMenuItem;
  }
  
  public static void setAlphabeticShortcut(MenuItem paramMenuItem, char paramChar, int paramInt)
  {
    // Same pattern in every setter below: an instance of android.support.v4.b.a.b handles the call
    // itself on any API level. Otherwise IMPL decides, and below SDK 26 it does nothing.
    if ((paramMenuItem instanceof android.support.v4.b.a.b))
    {
      ((android.support.v4.b.a.b)paramMenuItem).setAlphabeticShortcut(paramChar, paramInt);
      return;
    }
    IMPL.setAlphabeticShortcut(paramMenuItem, paramChar, paramInt);
  }
  
  public static void setContentDescription(MenuItem paramMenuItem, CharSequence paramCharSequence)
  {
    if ((paramMenuItem instanceof android.support.v4.b.a.b))
    {
      ((android.support.v4.b.a.b)paramMenuItem).a(paramCharSequence);
      return;
    }
    IMPL.setContentDescription(paramMenuItem, paramCharSequence);
  }
  
  public static void setIconTintList(MenuItem paramMenuItem, ColorStateList paramColorStateList)
  {
    if ((paramMenuItem instanceof android.support.v4.b.a.b))
    {
      ((android.support.v4.b.a.b)paramMenuItem).setIconTintList(paramColorStateList);
      return;
    }
    IMPL.setIconTintList(paramMenuItem, paramColorStateList);
  }
  
  public static void setIconTintMode(MenuItem paramMenuItem, PorterDuff.Mode paramMode)
  {
    if ((paramMenuItem instanceof android.support.v4.b.a.b))
    {
      ((android.support.v4.b.a.b)paramMenuItem).setIconTintMode(paramMode);
      return;
    }
    IMPL.setIconTintMode(paramMenuItem, paramMode);
  }
  
  public static void setNumericShortcut(MenuItem paramMenuItem, char paramChar, int paramInt)
  {
    if ((paramMenuItem instanceof android.support.v4.b.a.b))
    {
      ((android.support.v4.b.a.b)paramMenuItem).setNumericShortcut(paramChar, paramInt);
      return;
    }
    IMPL.setNumericShortcut(paramMenuItem, paramChar, paramInt);
  }
  
  public static void setTooltipText(MenuItem paramMenuItem, CharSequence paramCharSequence)
  {
    if ((paramMenuItem instanceof android.support.v4.b.a.b))
    {
      ((android.support.v4.b.a.b)paramMenuItem).b(paramCharSequence);
      return;
    }
    IMPL.setTooltipText(paramMenuItem, paramCharSequence);
  }
  
  /**
   * Selected below SDK 26. Every method is empty, so shortcuts, descriptions, tints and tooltips
   * are dropped without error.
   */
  static class MenuItemCompatBaseImpl
    implements MenuItemCompat.MenuItemCompatImpl
  {
    @Override
    public void setAlphabeticShortcut(MenuItem paramMenuItem, char paramChar, int paramInt) {}
    
    @Override
    public void setContentDescription(MenuItem paramMenuItem, CharSequence paramCharSequence) {}
    
    @Override
    public void setIconTintList(MenuItem paramMenuItem, ColorStateList paramColorStateList) {}
    
    @Override
    public void setIconTintMode(MenuItem paramMenuItem, PorterDuff.Mode paramMode) {}
    
    @Override
    public void setNumericShortcut(MenuItem paramMenuItem, char paramChar, int paramInt) {}
    
    @Override
    public void setTooltipText(MenuItem paramMenuItem, CharSequence paramCharSequence) {}
  }
  
  /**
   * Forwards each call unchanged to the matching platform MenuItem method.
   */
  static final class MenuItemCompatApi26Impl
    extends MenuItemCompat.MenuItemCompatBaseImpl
  {
    @Override
    public final void setAlphabeticShortcut(MenuItem paramMenuItem, char paramChar, int paramInt)
    {
      paramMenuItem.setAlphabeticShortcut(paramChar, paramInt);
    }
    
    @Override
    public final void setContentDescription(MenuItem paramMenuItem, CharSequence paramCharSequence)
    {
      paramMenuItem.setContentDescription(paramCharSequence);
    }
    
    @Override
    public final void setIconTintList(MenuItem paramMenuItem, ColorStateList paramColorStateList)
    {
      paramMenuItem.setIconTintList(paramColorStateList);
    }
    
    @Override
    public final void setIconTintMode(MenuItem paramMenuItem, PorterDuff.Mode paramMode)
    {
      paramMenuItem.setIconTintMode(paramMode);
    }
    
    @Override
    public final void setNumericShortcut(MenuItem paramMenuItem, char paramChar, int paramInt)
    {
      paramMenuItem.setNumericShortcut(paramChar, paramInt);
    }
    
    @Override
    public final void setTooltipText(MenuItem paramMenuItem, CharSequence paramCharSequence)
    {
      paramMenuItem.setTooltipText(paramCharSequence);
    }
  }
  
  /**
   * One implementation per API range. The class picks which one in its static initializer.
   */
  static abstract interface MenuItemCompatImpl
  {
    public abstract void setAlphabeticShortcut(MenuItem paramMenuItem, char paramChar, int paramInt);
    
    public abstract void setContentDescription(MenuItem paramMenuItem, CharSequence paramCharSequence);
    
    public abstract void setIconTintList(MenuItem paramMenuItem, ColorStateList paramColorStateList);
    
    public abstract void setIconTintMode(MenuItem paramMenuItem, PorterDuff.Mode paramMode);
    
    public abstract void setNumericShortcut(MenuItem paramMenuItem, char paramChar, int paramInt);
    
    public abstract void setTooltipText(MenuItem paramMenuItem, CharSequence paramCharSequence);
  }
}
