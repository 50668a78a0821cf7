/*
 * Supplies mock FakeObject records that Gson parses from a JSON string embedded in the class.
 * getListFakeObjects parses that string again on every call, so each caller gets fresh,
 * independent instances. The name sort, the sub-list helper and the id lookup all start from such
 * a parse. The date sort is the exception: it reorders whatever list it is given, in place. Each
 * record carries a name, an id, an image code, a date string and a selected flag that the JSON
 * never sets. getImageDrawable separately maps small integer codes to drawable resources.
 */
package com.pridara.pra_vender.fakeObjectsMock;

import com.pridara.pra_vender.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class FakeObject {

    //region Fields
    @SerializedName("name")
    private String name;

    /**
     * Boxed, so it is null when a JSON entry has no "id" key; getFakeObjectById unboxes it with
     * intValue, which would then throw a NullPointerException.
     */
    @SerializedName("id")
    private Integer id;

    /**
     * Raw integer code from the JSON; the embedded entries use values from 1 to 11.
     */
    @SerializedName("image")
    private Integer image;

    /**
     * Kept as text: the Gson date format only applies to java.util.Date fields, so strings such as
     * "02/24/2015" are stored verbatim.
     */
    @SerializedName("date")
    private String date;

    private boolean selected;
    //endregion

    //region Public Methods
    public boolean isSelected() {
        return this.selected;
    }

    public void setIsSelected(boolean isSelected) {
        this.selected = isSelected;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getImage() {
        return image;
    }

    public void setImage(Integer image) {
        this.image = image;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    //region Static Public Methods
    public static int getImageDrawable(int randromImage) {
        // The default covers every code other than 2 to 5, including 0, 1, 11 and negatives; for
        // example, getImageDrawable(11) returns R.drawable.tupperware.
        int drawable = R.drawable.tupperware;

        switch (randromImage) {
            case 2: {
                drawable = R.drawable.marykay;
                break;
            }
            case 3: {
                drawable = R.drawable.avon;
                break;
            }
            case 4: {
                drawable = R.drawable.natura;
                break;
            }
            case 5: {
                drawable = R.drawable.jequiti;
                break;
            }
        }

        return drawable;
    }

    /**
     * Returns a subList view of a freshly parsed, name-sorted list; changes made through the view
     * write through to that list, which no other caller holds.
     */
    public static List<FakeObject> getFakeObjectSubList(int amount) {
        List<FakeObject> sortedListFakeObjects = FakeObject.getListFakeObjectsOrderByNameAscending();

        // Caps the length at the list size: with the 100 embedded entries, amount 10 yields the
        // first 10 names, while amount 150 yields all 100. A negative amount makes subList throw
        // IndexOutOfBoundsException.
        return (sortedListFakeObjects.size() >= amount) ? sortedListFakeObjects.subList(0, amount) : sortedListFakeObjects.subList(0, sortedListFakeObjects.size());
    }

    public static List<FakeObject> getListFakeObjects() {
        Gson gson = new GsonBuilder().setDateFormat("dd/MM/yyyy").create();
        // The anonymous TypeToken subclass keeps the generic type List<FakeObject> at runtime,
        // which Gson needs because of type erasure; without it the elements would not become
        // FakeObject.
        Type typeOfListFakeObjects = new TypeToken<List<FakeObject>>() {
        }.getType();
        // Parses on every call, so setter changes and selected flags made on earlier results are
        // not seen here.
        List<FakeObject> listFakeObjects = gson.fromJson(FakeObject.getJSON(), typeOfListFakeObjects);

        return listFakeObjects;
    }

    public static List<FakeObject> getListFakeObjectsOrderByDateDescending(List<FakeObject> listFakeObjects) {
        // Sorts the caller's list in place and returns that same list. An entry with a null date
        // throws NullPointerException in compareTo.
        Collections.sort(listFakeObjects, new Comparator<FakeObject>() {
            @Override
            public int compare(FakeObject lhs, FakeObject rhs) {
                // Plain string comparison of the month-first text orders by month digits, then day
                // digits: "02/24/2015" comes before "10/05/2015" because '0' < '1'. The year is
                // only compared after month and day.
                return lhs.getDate().compareTo(rhs.getDate());
            }
        });

        // Reversing the ascending result gives descending order. Collections.sort is stable, so
        // entries with equal dates keep their input order when sorted and appear in reverse input
        // order after this step.
        Collections.reverse(listFakeObjects);

        return listFakeObjects;
    }

    public static List<FakeObject> getListFakeObjectsOrderByNameAscending() {
        List<FakeObject> listFakeObjects = FakeObject.getListFakeObjects();

        // String.compareTo compares UTF-16 code units, so it is case-sensitive and punctuation
        // counts. For example, "S'more" sorts before "Scotcheroos" because the apostrophe (39) is
        // lower than 'c' (99), and uppercase letters sort before lowercase ones.
        Collections.sort(listFakeObjects, new Comparator<FakeObject>() {
            @Override
            public int compare(FakeObject lhs, FakeObject rhs) {
                return lhs.getName().compareTo(rhs.getName());
            }
        });

        return listFakeObjects;
    }

    /**
     * Walks a freshly parsed list from the start and returns the first entry whose id matches, or
     * null when none does. The embedded ids run from 1 to 100, so any other id returns null.
     */
    public static FakeObject getFakeObjectById(int id) {
        List<FakeObject> listFakeObjects = FakeObject.getListFakeObjects();
        Iterator<FakeObject> iterator = listFakeObjects.iterator();

        FakeObject fakeObject = null;

        while (iterator.hasNext()) {
            FakeObject fakeItem = iterator.next();

            // Unboxing means an entry with no id would throw here rather than be skipped.
            if (fakeItem.getId().intValue() == id) {
                fakeObject = fakeItem;
                // Stops at the first match, so if ids were ever duplicated the earliest entry in
                // JSON order would win.
                break;
            }
        }
        return fakeObject;
    }
    //endregion
    //endregion

    //region Private Methods
    //region Static Private Methods
    private static String getJSON() {
        // A single JSON array of 100 objects, each with id, name, image and date keys. It is
        // parsed by getListFakeObjects and is the only data source for every lookup and sort in
        // this class. The \' escapes are just apostrophes in the Java literal, and the \n escapes
        // put newline characters inside two of the names.
        return "[{\"id\":1,\"name\":\"Ambrosia (fruit salad)\",\"image\":11,\"date\":\"02/24/2015\"}, {\"id\":2,\"name\":\"Angel food cake\",\"image\":2,\"date\":\"02/24/2015\"}, {\"id\":3,\"name\":\"Apple crisp\",\"image\":5,\"date\":\"10/05/2015\"}, {\"id\":4,\"name\":\"Apple dumpling\",\"image\":1,\"date\":\"10/05/2015\"}, {\"id\":5,\"name\":\"Apple pie\",\"image\":1,\"date\":\"08/05/2015\"}, {\"id\":6,\"name\":\"Banana pudding\",\"image\":11,\"date\":\"10/04/2015\"}, {\"id\":7,\"name\":\"Banana split\",\"image\":5,\"date\":\"06/12/2015\"}, {\"id\":8,\"name\":\"Bananas Foster\",\"image\":6,\"date\":\"06/05/2015\"}, {\"id\":9,\"name\":\"Black and white cookies\",\"image\":11,\"date\":\"03/19/2015\"}, {\"id\":10,\"name\":\"Lollipop\",\"image\":10,\"date\":\"09/17/2015\"}, {\"id\":11,\"name\":\"Boston cream pie\",\"image\":1,\"date\":\"07/28/2015\"}, {\"id\":12,\"name\":\"Brown Betty (dessert)\",\"image\":9,\"date\":\"05/04/2015\"}, {\"id\":13,\"name\":\"Bundt cake\",\"image\":6,\"date\":\"08/07/2015\"}, {\"id\":14,\"name\":\"Caramel\",\"image\":9,\"date\":\"05/05/2015\"}, {\"id\":15,\"name\":\"Checkerboard cake\",\"image\":11,\"date\":\"05/26/2015\"}, {\"id\":16,\"name\":\"Cheesecake\",\"image\":3,\"date\":\"03/15/2015\"}, {\"id\":17,\"name\":\"Cheesecake brownies\",\"image\":9,\"date\":\"07/17/2015\"}, {\"id\":18,\"name\":\"Chocolate brownie\",\"image\":6,\"date\":\"04/28/2015\"}, {\"id\":19,\"name\":\"Chocolate chip cookie\",\"image\":6,\"date\":\"02/25/2015\"}, {\"id\":20,\"name\":\"Chocolate-covered potato chips\",\"image\":11,\"date\":\"02/22/2015\"}, {\"id\":21,\"name\":\"Chocolate-covered bacon\",\"image\":5,\"date\":\"06/14/2015\"}, {\"id\":22,\"name\":\"Chocolate pudding\",\"image\":8,\"date\":\"09/19/2015\"}, {\"id\":23,\"name\":\"Cobbler (food) teste teste teste teste  teste teste teste teste teste teste teste teste teste teste teste teste teste teste teste teste \n teste teste teste teste teste  \",\"image\":11,\"date\":\"10/15/2015\"}, {\"id\":24,\"name\":\"Coconut cake\",\"image\":4,\"date\":\"03/18/2015\"}, {\"id\":25,\"name\":\"Congo bar\",\"image\":4,\"date\":\"05/09/2015\"}, {\"id\":26,\"name\":\"Cookie salad\",\"image\":8,\"date\":\"10/01/2015\"}, {\"id\":27,\"name\":\"Corn cookie\",\"image\":9,\"date\":\"04/16/2015\"}, {\"id\":28,\"name\":\"Cottage Pudding\",\"image\":3,\"date\":\"07/11/2015\"}, {\"id\":29,\"name\":\"Cupcake\",\"image\":1,\"date\":\"04/10/2015\"}, {\"id\":30,\"name\":\"Cupcone\",\"image\":9,\"date\":\"06/17/2015\"}, {\"id\":31,\"name\":\"Devil\'s food cake\",\"image\":4,\"date\":\"08/20/2015\"}, {\"id\":32,\"name\":\"Dirt cake\",\"image\":1,\"date\":\"08/26/2015\"}, {\"id\":33,\"name\":\"Doberge cake\",\"image\":4,\"date\":\"06/04/2015\"}, {\"id\":34,\"name\":\"Doughnut\",\"image\":3,\"date\":\"09/27/2015\"}, {\"id\":35,\"name\":\"Fried Coke\",\"image\":10,\"date\":\"04/13/2015\"}, {\"id\":36,\"name\":\"Fried dough\",\"image\":8,\"date\":\"02/23/2015\"}, {\"id\":37,\"name\":\"Frozen yogurt\",\"image\":3,\"date\":\"09/28/2015\"}, {\"id\":38,\"name\":\"Fudge\",\"image\":9,\"date\":\"08/29/2015\"}, {\"id\":39,\"name\":\"Funnel cake\",\"image\":9,\"date\":\"05/04/2015\"}, {\"id\":40,\"name\":\"Fried ice cream\",\"image\":8,\"date\":\"06/02/2015\"}, {\"id\":41,\"name\":\"German chocolate cake\",\"image\":9,\"date\":\"03/11/2015\"}, {\"id\":42,\"name\":\"Glorified rice\",\"image\":7,\"date\":\"08/28/2015\"}, {\"id\":43,\"name\":\"Golden Opulence Sundae\",\"image\":8,\"date\":\"07/13/2015\"}, {\"id\":44,\"name\":\"Hasty pudding \n teste  teste  teste  teste  teste  teste  teste  teste  teste  teste \",\"image\":11,\"date\":\"10/05/2015\"}, {\"id\":45,\"name\":\"Hermit cookies\",\"image\":9,\"date\":\"05/25/2015\"}, {\"id\":46,\"name\":\"Hostess (snack cakes)\",\"image\":8,\"date\":\"03/07/2015\"}, {\"id\":47,\"name\":\"Hostess CupCake\",\"image\":5,\"date\":\"08/12/2015\"}, {\"id\":48,\"name\":\"Hot milk cake\",\"image\":6,\"date\":\"09/23/2015\"}, {\"id\":49,\"name\":\"Hummingbird cake\",\"image\":6,\"date\":\"09/12/2015\"}, {\"id\":50,\"name\":\"Snack cake\",\"image\":3,\"date\":\"04/15/2015\"}, {\"id\":51,\"name\":\"Ice cream cone\",\"image\":4,\"date\":\"09/10/2015\"}, {\"id\":52,\"name\":\"Icebox cake\",\"image\":5,\"date\":\"07/08/2015\"}, {\"id\":53,\"name\":\"Ice cream cake\",\"image\":9,\"date\":\"03/13/2015\"}, {\"id\":54,\"name\":\"Jell-O\",\"image\":2,\"date\":\"08/01/2015\"}, {\"id\":55,\"name\":\"Jelly bean\",\"image\":8,\"date\":\"09/24/2015\"}, {\"id\":56,\"name\":\"Joe Froggers\",\"image\":1,\"date\":\"03/22/2015\"}, {\"id\":57,\"name\":\"Kentucky jam cake\",\"image\":11,\"date\":\"06/22/2015\"}, {\"id\":58,\"name\":\"King cake\",\"image\":4,\"date\":\"05/18/2015\"}, {\"id\":59,\"name\":\"Lady Baltimore cake\",\"image\":2,\"date\":\"02/23/2015\"}, {\"id\":60,\"name\":\"Lane cake\",\"image\":3,\"date\":\"06/19/2015\"}, {\"id\":61,\"name\":\"Lemon squares\",\"image\":10,\"date\":\"04/06/2015\"}, {\"id\":62,\"name\":\"Marshmallow\",\"image\":11,\"date\":\"02/27/2015\"}, {\"id\":63,\"name\":\"Meyer lemon cake\",\"image\":4,\"date\":\"08/02/2015\"}, {\"id\":64,\"name\":\"Molten chocolate cake\",\"image\":6,\"date\":\"02/19/2015\"}, {\"id\":65,\"name\":\"Moravian spice cookies\",\"image\":10,\"date\":\"04/03/2015\"}, {\"id\":66,\"name\":\"Oatmeal cookie\",\"image\":9,\"date\":\"03/29/2015\"}, {\"id\":67,\"name\":\"Panocha\",\"image\":2,\"date\":\"07/29/2015\"}, {\"id\":68,\"name\":\"Parfait (food)\",\"image\":6,\"date\":\"03/26/2015\"}, {\"id\":69,\"name\":\"Pastry hearts\",\"image\":5,\"date\":\"02/24/2015\"}, {\"id\":70,\"name\":\"Peanut butter cookies\",\"image\":1,\"date\":\"06/02/2015\"}, {\"id\":71,\"name\":\"Pecan pralines\",\"image\":9,\"date\":\"08/31/2015\"}, {\"id\":72,\"name\":\"Persimmon pudding\",\"image\":8,\"date\":\"05/14/2015\"}, {\"id\":73,\"name\":\"Pistachio pudding\",\"image\":6,\"date\":\"05/29/2015\"}, {\"id\":74,\"name\":\"Red velvet cake\",\"image\":4,\"date\":\"09/06/2015\"}, {\"id\":75,\"name\":\"Rice pudding\",\"image\":4,\"date\":\"04/25/2015\"}, {\"id\":76,\"name\":\"Rice Krispie treat\",\"image\":4,\"date\":\"07/09/2015\"}, {\"id\":77,\"name\":\"Scotcheroos\",\"image\":5,\"date\":\"04/19/2015\"}, {\"id\":78,\"name\":\"Shave ice\",\"image\":1,\"date\":\"06/19/2015\"}, {\"id\":79,\"name\":\"S\'more\",\"image\":3,\"date\":\"05/22/2015\"}, {\"id\":80,\"name\":\"Snickerdoodles\",\"image\":3,\"date\":\"04/08/2015\"}, {\"id\":81,\"name\":\"Smith Island cake\",\"image\":1,\"date\":\"06/04/2015\"}, {\"id\":82,\"name\":\"Snickers salad\",\"image\":9,\"date\":\"08/26/2015\"}, {\"id\":83,\"name\":\"Sopaipilla\",\"image\":3,\"date\":\"05/20/2015\"}, {\"id\":84,\"name\":\"Stack cake\",\"image\":2,\"date\":\"04/11/2015\"}, {\"id\":85,\"name\":\"Strawberry Delight\",\"image\":1,\"date\":\"08/28/2015\"}, {\"id\":86,\"name\":\"Strawberry shortcake\",\"image\":9,\"date\":\"07/26/2015\"}, {\"id\":87,\"name\":\"Sundae\",\"image\":7,\"date\":\"06/23/2015\"}, {\"id\":88,\"name\":\"Tapioca pudding\",\"image\":11,\"date\":\"09/12/2015\"}, {\"id\":89,\"name\":\"Tipsy cake\",\"image\":7,\"date\":\"08/21/2015\"}, {\"id\":90,\"name\":\"Twinkie\",\"image\":1,\"date\":\"07/30/2015\"}, {\"id\":91,\"name\":\"Waldorf pudding\",\"image\":7,\"date\":\"05/26/2015\"}, {\"id\":92,\"name\":\"Watergate salad\",\"image\":2,\"date\":\"04/14/2015\"}, {\"id\":93,\"name\":\"Whoopie pie\",\"image\":3,\"date\":\"05/31/2015\"}, {\"id\":94,\"name\":\"Donut\",\"image\":2,\"date\":\"05/16/2015\"}, {\"id\":95,\"name\":\"Eclair\",\"image\":3,\"date\":\"08/30/2015\"}, {\"id\":96,\"name\":\"Froyo\",\"image\":4,\"date\":\"09/08/2015\"}, {\"id\":97,\"name\":\"Gingerbread\",\"image\":5,\"date\":\"03/17/2015\"}, {\"id\":98,\"name\":\"Honeycomb\",\"image\":6,\"date\":\"04/06/2015\"}, {\"id\":99,\"name\":\"Ice Cream Sandwich\",\"image\":7,\"date\":\"08/02/2015\"}, {\"id\":100,\"name\":\"KitKat\",\"image\":9,\"date\":\"03/07/2015\"}]";
    }
    //endregion
    //endregion
}
