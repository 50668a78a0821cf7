// Stand-in for TourGuide's Pointer (tourguide is not served): a small working replacement; a
// pointer makes TourGuide.playOn mark the target view's centre with a small white dot.
package tourguide.tourguide;

public class Pointer {

    int color = 0xFFFFFFFF;

    public Pointer() {
    }
}
