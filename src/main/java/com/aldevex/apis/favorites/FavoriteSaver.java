package com.aldevex.apis.favorites;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.aldevex.events.SaveToEvent;
import com.aldevex.fragments.MlsCartsFragment;
import com.aldevex.http.exceptions.UnauthorizedException;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.security.AuthCallback;
import com.aldevex.security.credentials.CredentialStore;
import com.aldevex.tasks.SaveToCartTask;

/**
 * Saving a listing to one of the agent's MLS carts. The save-to menu offers a cart of the agent's
 * choice (the carts list, which answers with a SaveToEvent of result 4 naming the cart) or the
 * cross-property cart; SaveToCartTask saves and answers with a SaveToEvent of result 1, whose
 * failure is shown (a property type that doesn't fit the cart offers the cross-property cart; a
 * missing MLS sign-in asks for it and saves again).
 */
public final class FavoriteSaver
{
    /**
     * Result code of a SaveToEvent that asks for a cart to be chosen.
     */
    public static final int SELECT_CART = 2;
    /**
     * Result code of a SaveToEvent whose save has finished.
     */
    public static final int SAVE_FINISHED = 1;
    /**
     * Result code of a SaveToEvent naming the chosen cart.
     */
    public static final int CART_SELECTED = 4;

    private FavoriteSaver()
    {
    }

    public static void showSaveToDialog(final Activity activity, View anchor, final HomeAnnotation annotation)
    {
        PopupMenu menu = new PopupMenu(activity, anchor);
        final int chooseCart = 1;
        final int crossCart = 2;
        menu.getMenu().add(Menu.NONE, chooseCart, Menu.NONE, "Save to a cart...");
        menu.getMenu().add(Menu.NONE, crossCart, Menu.NONE, "Save to cross property cart");
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                if (item.getItemId() == chooseCart)
                {
                    MlsCartsFragment carts = MlsCartsFragment.newInstanceForSaveTo(new SaveToEvent(annotation, SELECT_CART));
                    carts.setAlertDialog(true);
                    carts.show(activity.getFragmentManager(), MlsCartsFragment.TAG);
                }
                else
                {
                    new SaveToCartTask(null, annotation).execute();
                }
                return true;
            }
        });
        menu.show();
    }

    public static void handleSaveToEvent(Activity activity, FragmentManager fragmentManager, SaveToEvent event)
    {
        if (event.getResultCode() == CART_SELECTED)
        {
            Fragment carts = fragmentManager.findFragmentByTag(MlsCartsFragment.TAG);
            if (carts instanceof MlsCartsFragment)
            {
                ((MlsCartsFragment) carts).dismiss();
            }
            new SaveToCartTask(null, event.getAnnotation()).execute(event.getName());
        }
        else if (event.getResultCode() == SAVE_FINISHED)
        {
            Exception error = event.getException();
            if (error == null)
            {
                Toast.makeText(activity, "Saved to cart", Toast.LENGTH_SHORT).show();
            }
            else if (SaveToCartTask.isCrossCartMismatch(error))
            {
                // SaveToCartTask passes the contact id as the event's message.
                SaveToCartTask.showTypeMismatchDialog(activity, event.getMessage(), event.getAnnotation());
            }
            else if (error instanceof UnauthorizedException)
            {
                // Before any MLS sign-in only the cross property cart gets here (the carts list asks itself).
                CredentialStore.promptForCredentials(activity, fragmentManager, new AuthCallback()
                {
                    @Override
                    public void onAuthenticated()
                    {
                        new SaveToCartTask(event.getMessage(), event.getAnnotation()).execute();
                    }

                    @Override
                    public void verify()
                    {
                        CredentialStore.promptForCredentials(activity, fragmentManager, this);
                    }

                    @Override
                    public void onAuthenticationCancelled()
                    {
                    }
                });
            }
            else
            {
                Toast.makeText(activity, error.getMessage() != null ? error.getMessage() : "The listing could not be saved.",
                        Toast.LENGTH_LONG).show();
            }
        }
    }
}
