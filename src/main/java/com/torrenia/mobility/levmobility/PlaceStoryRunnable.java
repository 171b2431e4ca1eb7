package com.torrenia.mobility.levmobility;

/**
 * This class is used by the PlaceStoryClickListener class.
 * It opens the story section for the place chosen there.
 */
public class PlaceStoryRunnable implements Runnable {
    public final PlaceStoryClickListener listener;

    @Override
    public void run() {
        // show the story section
        try {
            // Steps run in order: collapse, check the toggle, and apply the place filter before
            // reload so the reload uses it. Failures are logged under the listener's tag.
            listener.section.renderer.hideAllSections();
            listener.section.renderer.storySection.placeFilterToggle.setChecked(true);
            listener.section.renderer.storySection.prepareFilters();
            listener.section.renderer.sectionAdapter.loadMyStoryEvents();
            listener.section.renderer.storySection.openSection();
        }
        catch (Exception ignored) {
            listener.section.renderer.app.logException(listener.tag.concat("vroot.post.run: "), ignored, null);
        }
    }

    public PlaceStoryRunnable(PlaceStoryClickListener placeStoryClickListener) {
        this.listener = placeStoryClickListener;
    }
}
