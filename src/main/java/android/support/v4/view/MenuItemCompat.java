/*
 * Menu-item setters go one of two ways: to the item itself when it implements SupportMenuItem, or
 * to a strategy object, IMPL, chosen once from the SDK level. On SDK 26 and up the strategy
 * forwards each call to the framework MenuItem method of the same name. On older levels the base
 * strategy takes the call and returns. The two setActionView overloads skip both paths and go
 * straight to the item. setActionProvider has only the SupportMenuItem path and logs a warning for
 * other items.
 */
package android.support.v4.view;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Build;
import android.support.v4.internal.view.SupportMenuItem;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

public final class MenuItemCompat
{
  /**
   * Set once when the class loads and shared by every static call below. It is package-private and
   * not final, so code in the same package can replace it.
   */
  static MenuItemCompatImpl IMPL;
  
  static
  {
    // Build.VERSION_CODES.O is API 26. The framework MenuItem gained the shortcut-with-modifiers,
    // content description, tooltip and icon tint setters at that level, so only from there can
    // calls be forwarded.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      IMPL = new MenuItemCompatApi26Impl();
    }
    else
    {
      IMPL = new MenuItemCompatBaseImpl();
    }
  }
  
  /**
   * Sets the item's action view, or clears it with null, and returns whatever setActionView
   * returns.
   */
  @Deprecated
  public static MenuItem setActionView(MenuItem paramMenuItem, View paramView)
  {
    return paramMenuItem.setActionView(paramView);
  }
  
  /**
   * Replaces the action view with the given layout.
   */
  @Deprecated
  public static MenuItem setActionView(MenuItem paramMenuItem, int paramResId)
  {
    return paramMenuItem.setActionView(paramResId);
  }
  
  public static MenuItem setActionProvider(MenuItem paramMenuItem, ActionProvider paramProvider)
  {
    // Only instances of SupportMenuItem can take a provider; there is no fallback through
    // IMPL.
    if ((paramMenuItem instanceof SupportMenuItem)) {
      return ((SupportMenuItem)paramMenuItem).setSupportActionProvider(paramProvider);
    }
    Log.w("MenuItemCompat", "setActionProvider: item does not implement SupportMenuItem; ignoring");
    // The item is returned unchanged, so callers that chain on the result keep working even though
    // no provider was set.
    return paramMenuItem;
  }
  
  public static void setAlphabeticShortcut(MenuItem paramMenuItem, char paramChar, int paramModifiers)
  {
    // Same pattern in every setter below: an instance of SupportMenuItem handles the call
    // itself on any API level. Otherwise IMPL decides, and below SDK 26 it does nothing.
    if ((paramMenuItem instanceof SupportMenuItem))
    {
      ((SupportMenuItem)paramMenuItem).setAlphabeticShortcut(paramChar, paramModifiers);
      return;
    }
    // Modifiers are passed through as given. The base strategy drops both the character and the
    // modifiers, and nothing tells the caller that the call had no effect.
    IMPL.setAlphabeticShortcut(paramMenuItem, paramChar, paramModifiers);
  }
  
  public static void setContentDescription(MenuItem paramMenuItem, CharSequence paramCharSequence)
  {
    if ((paramMenuItem instanceof SupportMenuItem))
    {
      ((SupportMenuItem)paramMenuItem).setContentDescription(paramCharSequence);
      return;
    }
    IMPL.setContentDescription(paramMenuItem, paramCharSequence);
  }
  
  public static void setIconTintList(MenuItem paramMenuItem, ColorStateList paramColorStateList)
  {
    if ((paramMenuItem instanceof SupportMenuItem))
    {
      ((SupportMenuItem)paramMenuItem).setIconTintList(paramColorStateList);
      return;
    }
    IMPL.setIconTintList(paramMenuItem, paramColorStateList);
  }
  
  public static void setIconTintMode(MenuItem paramMenuItem, PorterDuff.Mode paramMode)
  {
    if ((paramMenuItem instanceof SupportMenuItem))
    {
      ((SupportMenuItem)paramMenuItem).setIconTintMode(paramMode);
      return;
    }
    IMPL.setIconTintMode(paramMenuItem, paramMode);
  }
  
  public static void setNumericShortcut(MenuItem paramMenuItem, char paramChar, int paramModifiers)
  {
    if ((paramMenuItem instanceof SupportMenuItem))
    {
      ((SupportMenuItem)paramMenuItem).setNumericShortcut(paramChar, paramModifiers);
      return;
    }
    IMPL.setNumericShortcut(paramMenuItem, paramChar, paramModifiers);
  }
  
  public static void setTooltipText(MenuItem paramMenuItem, CharSequence paramCharSequence)
  {
    if ((paramMenuItem instanceof SupportMenuItem))
    {
      ((SupportMenuItem)paramMenuItem).setTooltipText(paramCharSequence);
      return;
    }
    IMPL.setTooltipText(paramMenuItem, paramCharSequence);
  }
  
  /**
   * Every method here has an empty body: no exception and no return value. A caller on an older
   * platform cannot tell that the attribute was dropped.
   */
  static class MenuItemCompatBaseImpl
    implements MenuItemCompat.MenuItemCompatImpl
  {
    @Override
    public void setAlphabeticShortcut(MenuItem paramMenuItem, char paramChar, int paramModifiers) {}
    
    @Override
    public void setContentDescription(MenuItem paramMenuItem, CharSequence paramCharSequence) {}
    
    @Override
    public void setIconTintList(MenuItem paramMenuItem, ColorStateList paramColorStateList) {}
    
    @Override
    public void setIconTintMode(MenuItem paramMenuItem, PorterDuff.Mode paramMode) {}
    
    @Override
    public void setNumericShortcut(MenuItem paramMenuItem, char paramChar, int paramModifiers) {}
    
    @Override
    public void setTooltipText(MenuItem paramMenuItem, CharSequence paramCharSequence) {}
  }
  
  /**
   * Overrides all six methods of the base, so none of the base's empty bodies can be reached
   * through an instance of this class.
   */
  static final class MenuItemCompatApi26Impl
    extends MenuItemCompat.MenuItemCompatBaseImpl
  {
    @Override
    public final void setAlphabeticShortcut(MenuItem paramMenuItem, char paramChar, int paramModifiers)
    {
      paramMenuItem.setAlphabeticShortcut(paramChar, paramModifiers);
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
    public final void setNumericShortcut(MenuItem paramMenuItem, char paramChar, int paramModifiers)
    {
      paramMenuItem.setNumericShortcut(paramChar, paramModifiers);
    }
    
    @Override
    public final void setTooltipText(MenuItem paramMenuItem, CharSequence paramCharSequence)
    {
      paramMenuItem.setTooltipText(paramCharSequence);
    }
  }
  
  /**
   * A method added here needs a body in the base class. The SDK 26 class inherits that body, and
   * so does nothing for the new method, unless it overrides it too.
   */
  static abstract interface MenuItemCompatImpl
  {
    public abstract void setAlphabeticShortcut(MenuItem paramMenuItem, char paramChar, int paramModifiers);
    
    public abstract void setContentDescription(MenuItem paramMenuItem, CharSequence paramCharSequence);
    
    public abstract void setIconTintList(MenuItem paramMenuItem, ColorStateList paramColorStateList);
    
    public abstract void setIconTintMode(MenuItem paramMenuItem, PorterDuff.Mode paramMode);
    
    public abstract void setNumericShortcut(MenuItem paramMenuItem, char paramChar, int paramModifiers);
    
    public abstract void setTooltipText(MenuItem paramMenuItem, CharSequence paramCharSequence);
  }
}
