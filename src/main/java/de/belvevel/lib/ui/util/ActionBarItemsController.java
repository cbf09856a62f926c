/*
 * Builds the action bar menu from the session's navigation items and keeps each item's visibility
 * and show-as-action mode in step with the current section. When setVisibilityFor gets a non-null
 * menu and the item list is still empty, it takes the items from SessionController. It then
 * appends a native photo-upload item if none has a photo_upload image, sorts the list and gives
 * each entry a MenuItem, with a submenu for photo upload. Later calls only toggle the stored
 * MenuItems' visibility and show-as-action flags and refresh the basket badge. handleItemClicked
 * maps a list position to that item's relative URL and loads it in the web view.
 */
package de.belvevel.lib.ui.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import de.belvevel.R;
import de.belvevel.lib.Injector;
import de.belvevel.lib.api.UrlUtil;
import de.belvevel.lib.api.model.NavigationItem;
import de.belvevel.lib.basket.BasketCountViewController;
import de.belvevel.lib.login.SessionController;
import de.belvevel.lib.util.SectionsUtil.Section;
import de.belvevel.lib.util.web.WebViewController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

public class ActionBarItemsController {

    private static final String SERVICE = "service";
    private static final String GIFT_COUPON = "gift_coupon";
    private static final String REORDER = "reorder";
    private static final String CART = "cart";
    private static final String BONUS_PROGRAM = "bonus_program";
    private static final String PHONE = "phone";
    private static final String MY_BELVEVEL = "my_belvevel";
    private static final String HOME = "home";
    private static final String LOGOUT = "logout";
    private static final String SEARCH = "search";
    private static final String SCANNER = "scanner";
    private static final String PHOTO_UPLOAD = "photo_upload";
    @Inject
    SessionController sessionController;
    @Inject
    WebViewController webViewController;
    @Inject
    BasketCountViewController basketCountViewController;
    private Context context;
    /**
     * Stays empty until the first menu build, and setVisibilityFor treats emptiness as "not built
     * yet".
     */
    private List<NavigationItem> navigationItems = new ArrayList<>();
    /**
     * Maps a navigation URL to a fixed menu resource id; addAllMenuItems gives URLs without an
     * entry their list index as id.
     */
    private HashMap<String, Integer> urlActionIdMatching;


    /**
     * Injection runs first so the injected controllers are set before use; fillHashMaps fills the
     * URL-to-id table that addAllMenuItems reads.
     */
    public ActionBarItemsController(Context context){
        this.context = context;
        Injector.inject(this);
        fillHashMaps();
    }


    /**
     * If the session has no navigation items nothing happens and the list stays empty, so the next
     * setVisibilityFor call tries again. Sorting comes after the photo-upload item is appended, so
     * that item takes its place by NavigationItem's own ordering.
     */
    private void addNavigationItems(final Activity activity, Menu menu, Section currentSection){
        if (sessionController.getNavigationItems() != null) {
            navigationItems = sessionController.getNavigationItems();

            addPhotouploadItemIfNotAvailable();

            Collections.sort(navigationItems);
            addAllMenuItems(menu, currentSection);

            basketCountViewController.updateBasketCountWhenReady(activity,
                    sessionController.getBasketCount());
        }
    }

    public void setVisibilityFor(final Activity activity, Menu menu, Section currentSection){
        // Without a menu nothing is built, and the loop below runs over whatever list exists,
        // which is empty before the first build.
        if(navigationItems.isEmpty() && menu!=null){
            addNavigationItems(activity, menu, currentSection);
        }

        // Relies on every listed item having a MenuItem, which addAllMenuItems sets for each entry
        // during the build.
        for (NavigationItem navItem : navigationItems) {

            boolean shouldShow = shouldShowItem(navItem.getUrl(), currentSection);
            navItem.getMenuItem().setVisible(shouldShow);

            int showAsAction = MenuItem.SHOW_AS_ACTION_IF_ROOM;
            if(shouldAlwaysShowItem(navItem.getUrl(), currentSection)){
                showAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS;
            }
            // The mode cached on the NavigationItem avoids touching the MenuItem when nothing
            // changed; both are updated together so they stay in step.
            if (showAsAction != navItem.getShowAsAction()) {
                navItem.getMenuItem().setShowAsAction(showAsAction);
                navItem.setShowAsAction(showAsAction);
            }
        }
        // After the loop: a visibility change rebuilds the toolbar's item views and drops the badge.
        basketCountViewController.updateBasketCount(activity, sessionController.getBasketCount());

    }

    /**
     * The logout item is checked first: it is hidden in CHECKOUT, CHECKOUT_OVERVIEW and
     * CHECKOUT_FINISH and otherwise shown only when logged in. For other items, CHECKOUT shows
     * only home, UPLOAD_PHOTO shows all but the cart, and other sections show all but native photo
     * upload.
     */
    @SuppressWarnings("simplifiable-if-statement")
    protected boolean shouldShowItem(String url, Section currentSection) {
        boolean shouldShow = true;
        if (sessionController.getLogoutUrl().equals(url)) {
            if (currentSection == Section.CHECKOUT || currentSection == Section.CHECKOUT_OVERVIEW
                    || currentSection == Section.CHECKOUT_FINISH) {
                shouldShow = false;
            } else {
                shouldShow = sessionController.isLoggedIn();
            }
        } else {
            switch (currentSection) {
                case CHECKOUT:
                    //only show home in top menu if user is in checkout
                    shouldShow = UrlUtil.isHome(url);
                    break;
                case UPLOAD_PHOTO:
                    //hide the cart in top menu if user is in photo upload step
                    if (UrlUtil.isUrlCart(url)) {
                        shouldShow = false;
                    }
                    break;
                default:
                    //don't show native photo upload in top menu
                    if (UrlUtil.isUrlNativePhotoUpload(url)) {
                        shouldShow = false;
                    }
                    break;
            }
        }
        return shouldShow;
    }

    /**
     * Position indexes the sorted list; a position at or past its end returns false so the caller
     * can handle the click itself.
     */
    public boolean handleItemClicked(int position){
        if(position >= navigationItems.size()){
            return false;
        }
        NavigationItem selectedItem = navigationItems.get(position);

        webViewController.loadRelativeUrl(selectedItem.getUrl());
        return true;
    }



    /**
     * Example: an item with URL "/checkout/overview" gets R.id.action_basket, while an unmapped
     * item at index 3 gets id 3.
     */
    private void addAllMenuItems(Menu menu, Section currentSection) {
        for (int i = 0; i < navigationItems.size(); i++) {
            NavigationItem navigationItem = navigationItems.get(i);
            Integer id = urlActionIdMatching.get(navigationItem.getUrl());
            if(id == null){
                id = i;
            }
            MenuItem menuItem = getMenuFromNavigationItemAndAdd(menu, id, currentSection, navigationItem);

            navigationItem.setMenuItem(menuItem);
        }
    }

    /**
     * A drawableId of zero or less, such as the -1 from getDrawableIdFromImageUrl when nothing
     * matches, leaves the item without an icon. The title is parsed as HTML, so markup or entities
     * in labels render as text.
     */
    private MenuItem addMenuItem(Menu menu, int id, int orderNumber, String title, int drawableId,
                                 boolean shouldAlwaysShowItem) {
        int showAsAction = shouldAlwaysShowItem ? MenuItem.SHOW_AS_ACTION_ALWAYS :
                MenuItem.SHOW_AS_ACTION_IF_ROOM;
        MenuItem menuItem = menu.add(0, id, orderNumber, Html.fromHtml(title))
                .setShowAsActionFlags(showAsAction);

        if (drawableId > 0) {
            menuItem.setIcon(getGreyColoredDrawable(drawableId));
        }

        return menuItem;
    }

    private MenuItem addMenuItem(Menu menu, int id, NavigationItem navigationItem
            , Section currentSection) {
        return addMenuItem(menu, id, navigationItem.getOrderNumber(),
                navigationItem.getLabel(),
                getDrawableIdFromImageUrl(navigationItem.getImageUrl()),
                shouldAlwaysShowItem(navigationItem.getUrl(), currentSection));
    }

    /**
     * Photo upload becomes a submenu holding camera and gallery entries that share the parent's
     * order number. The submenu's own item is pinned to always show and returned, so it is what
     * setVisibilityFor later toggles.
     */
    private MenuItem addPhotoUploadSubMenu(Menu menu, NavigationItem navigationItem) {
        SubMenu subMenu = menu.addSubMenu(0, R.id.action_photo,
                navigationItem.getOrderNumber(), Html.fromHtml(navigationItem.getLabel()))
                .setIcon(getGreyColoredDrawable(R.drawable.ic_photoupload));
        addMenuItem(subMenu, R.id.action_photo_camera,
                navigationItem.getOrderNumber(), context.getResources().getString(R.string.TakePhoto)
                , R.drawable.ic_photoupload_camera, true);
        addMenuItem(subMenu, R.id.action_photo_gallery,
                navigationItem.getOrderNumber(), context.getResources().getString(R.string.PhotoLibrary)
                , R.drawable.ic_photoupload_library, true);
        subMenu.getItem().setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return subMenu.getItem();
    }

    /**
     * The test is on the image URL containing "photo_upload", not on the link URL. The built item
     * uses PHOTO_UPLOAD as its image URL, so a repeated call finds it and adds nothing.
     */
    protected void addPhotouploadItemIfNotAvailable(){
        for(NavigationItem navigationItem : navigationItems){
            if(navigationItem.getImageUrl().contains(PHOTO_UPLOAD)){
                return;
            }
        }
        navigationItems.add(buildPhotouploadNavigationItem());
    }

    private NavigationItem buildPhotouploadNavigationItem(){
        NavigationItem navigationItem = new NavigationItem();
        navigationItem.setUrl("native://photoupload");
        navigationItem.setLabel(context.getString(R.string.Photoupload));
        navigationItem.setImageUrl(PHOTO_UPLOAD);

        return navigationItem;
    }

    /**
     * The photo-upload URL here matches buildPhotouploadNavigationItem, so the appended item gets
     * R.id.action_photo and is built as a submenu by getMenuFromNavigationItemAndAdd.
     */
    private void fillHashMaps(){
        urlActionIdMatching = new HashMap<>();
        urlActionIdMatching.put("/checkout/overview", R.id.action_basket);
        urlActionIdMatching.put("/esearch.htm#q=", R.id.action_search);
        urlActionIdMatching.put("native://photoupload", R.id.action_photo);
    }

    private int getDrawableIdFromImageUrl(String imageUrl) {
        int menuDrawableId;

        // The first match in this order wins, so an image URL containing both "search" and "cart"
        // gets the search icon; -1 means no icon.
        menuDrawableId =
                imageUrl.contains(SEARCH)? R.drawable.ic_search :
                        imageUrl.contains(HOME)? R.drawable.ic_home :
                                imageUrl.contains(MY_BELVEVEL)? R.drawable.ic_account :
                                        imageUrl.contains(BONUS_PROGRAM)? R.drawable.ic_bonusprogram :
                        imageUrl.contains(CART)? R.drawable.ic_cart :
                                imageUrl.contains(REORDER) ? R.drawable.ic_reorder :
                                imageUrl.contains(GIFT_COUPON)? R.drawable.ic_gift :
                                imageUrl.contains(SCANNER)? R.drawable.ic_barcode :
                                imageUrl.contains(PHOTO_UPLOAD)? R.drawable.ic_photoupload :
                        imageUrl.contains(PHONE)? R.drawable.ic_contact :
                        imageUrl.contains(LOGOUT) ? R.drawable.ic_logout :
                        imageUrl.contains(SERVICE) ? R.drawable.ic_info : -1;

        return menuDrawableId;
    }

    protected Drawable getGreyColoredDrawable(int drawableId) {
        int color;
        // Context.getColor exists only from API 23, so older versions use the Resources lookup.
        if (Build.VERSION.SDK_INT < 23) {
            color = context.getResources().getColor(R.color.zoo_text);
        } else {
            color = context.getColor(R.color.zoo_text);
        }
        return DrawableUtil.getColoredDrawableFromId(context, drawableId, color);
    }

    private MenuItem getMenuFromNavigationItemAndAdd(Menu menu, int id
            , Section currentSection, NavigationItem navigationItem) {
        return (id == R.id.action_photo) ? addPhotoUploadSubMenu(menu, navigationItem) :
                addMenuItem(menu, id, navigationItem, currentSection);
    }


    /**
     * Picks SHOW_AS_ACTION_ALWAYS instead of IF_ROOM; for example, in SEARCH the barcode scanner
     * and cart are pinned, while in most sections the cart and search are pinned.
     */
    protected boolean shouldAlwaysShowItem(String url, Section currentSection) {
        boolean shouldAlwaysShow = false;
        switch (currentSection) {
            case CHECKOUT:
                shouldAlwaysShow = UrlUtil.isHome(url);
                break;
            case SEARCH:
                shouldAlwaysShow = UrlUtil.isUrlBarcodeScanner(url) || UrlUtil.isUrlCart(url);
                break;
            case UPLOAD_PHOTO:
                shouldAlwaysShow = UrlUtil.isUrlNativePhotoUpload(url) || UrlUtil.isUrlSearch(url);
                break;
            default:
                shouldAlwaysShow = UrlUtil.isUrlCart(url) || UrlUtil.isUrlSearch(url);
                break;
        }

        return shouldAlwaysShow;
    }
}
