/*
 * Builds ready-made layout descriptions as static factories. Each LayoutItem pairs a portrait
 * LayoutGenerator with a landscape one, and each LayoutScreenSizePack assigns LayoutItems to
 * small, normal, large and xlarge screens. Overloads without an argument pass
 * item_single_with_image_and_cal_subtle as the item layout. In every generator built from an array
 * alone, the first number equals the count of non-zero entries in that array.
 */
package com.caldalia.encappsulate;

import com.caldalia.republikofmancunia.R;

/**
 * Some simple layouts accessible through convenience methods.
 */
public class LayoutHelper {

	/**
	 * Single column list layout
	 */
	public static final LayoutItem getLayoutItemVisibleArticle() {
		// Same layout for landscape and portrait
		return new LayoutItem(new LayoutGenerator(1,
				new int[] { R.layout.summary_item_webcontent }));
	}

	/**
	 * Single column list layout
	 */
	public static final LayoutItem getLayoutItemSummary11() {
		// Delegates to the overload below with the default item layout.
		return getLayoutItemSummary11(R.layout.item_single_with_image_and_cal_subtle);
	}

	/**
	 * Single column list layout
	 */
	public static final LayoutItem getLayoutItemSummary11(final int layout) {
		// Portrait places a 0 between the two entries and landscape leaves it out; both have count
		// 2.
		return new LayoutItem(new LayoutGenerator(2, new int[] { layout, 0, layout }),
				new LayoutGenerator(2, new int[] { layout, layout }));
	}

	/**
	 * Two column list layout
	 */
	public static final LayoutItem getLayoutItemSummary12() {
		return getLayoutItemSummary12(R.layout.item_single_with_image_and_cal_subtle);
	}

	/**
	 * Two column list layout
	 */
	public static final LayoutItem getLayoutItemSummary12(final int layout) {
		// Portrait holds three entries, split 1 then 2 by the 0, while landscape holds only two.
		return new LayoutItem(new LayoutGenerator(3, new int[] { layout, 0, layout, layout }),
				new LayoutGenerator(2, new int[] { layout, layout }));
	}

	/**
	 * Five item list layout
	 */
	public static final LayoutItem getLayoutItemSummary122() {
		return getLayoutItemSummary122(R.layout.item_single_with_image_and_cal_subtle);
	}

	/**
	 * Five item list layout
	 */
	public static final LayoutItem getLayoutItemSummary122(final int layout) {
		// Portrait splits five entries into groups of 2 and 3; landscape instead passes the
		// layout_1_2_2_land container, a count of 5 and a single item layout.
		return new LayoutItem(new LayoutGenerator(5,
				new int[] { layout, layout, 0, layout, layout, layout }),
				new LayoutGenerator(R.layout.layout_1_2_2_land, 5, new int[] { layout }));
	}

	/*
	 * Funky Big One version
	 */
	public static final LayoutItem getLayoutItemFunky15(final int layout) {
		// Both orientations use the container-resource form with a count of 5 but different
		// container layouts.
		return new LayoutItem(new LayoutGenerator(R.layout.layout_big1_small5,
				5, new int[] { layout }), new LayoutGenerator(R.layout.layout_1_2_2_land, 5,
				new int[] { layout }));
	}

	/**
	 * Both orientations have six entries: portrait in groups of 2, 2, 2 and landscape in groups of
	 * 3 and 3.
	 */
	public static final LayoutItem getLayoutItemSummary222(final int layout) {
		return new LayoutItem(new LayoutGenerator(6, new int[] { layout, layout, 0, layout,
				layout, 0, layout, layout }), new LayoutGenerator(6, new int[] { layout,
				layout, layout, 0, layout, layout, layout }));
	}

	/**
	 * Builds two separate generators with the same array instead of sharing one instance as the
	 * single-argument LayoutItem constructor does.
	 */
	protected static final LayoutItem getLayoutItemSummary22(final int layout) {
		// Same layout for landscape and portrait
		return new LayoutItem(new LayoutGenerator(4, new int[] { layout, layout, 0, layout,
				layout }), new LayoutGenerator(4, new int[] { layout, layout, 0, layout,
				layout }));
	}

	/**
	 * Single Column List Page
	 */
	public static final LayoutItem getLayoutItemList(final int layout) {

		// Both orientations use the layout_list20 container with a count of 20.
		return new LayoutItem(new LayoutGenerator(R.layout.layout_list20, 20,
				new int[] { layout }), new LayoutGenerator(R.layout.layout_list20, 20,
				new int[] { layout }));
	}

	// ==================================================================================================================
	// Screen packs

	protected static final LayoutScreenSizePack getLayoutScreenSizePackFunky15(
			final int layout) {
		// The single-argument pack uses the same LayoutItem for all four screen sizes.
		return new LayoutScreenSizePack(getLayoutItemFunky15(layout));
	}

	protected static final LayoutScreenSizePack getLayoutScreenSizePackFunky15() {
		return getLayoutScreenSizePackFunky15(R.layout.item_single_with_image_and_cal_subtle);
	}

	protected static final LayoutScreenSizePack getLayoutScreenSizePackSummary22() {
		return getLayoutScreenSizePackSummary22(R.layout.item_single_with_image_and_cal_subtle);
	}

	protected static final LayoutScreenSizePack getLayoutScreenSizePackSummary22(
			final int layout) {
		// Small and normal screens get the four-entry 2+2 item, and large and xlarge screens get
		// the six-entry item.
		return new LayoutScreenSizePack(getLayoutItemSummary22(layout),
				getLayoutItemSummary22(layout),
				getLayoutItemSummary222(layout),
				getLayoutItemSummary222(layout));
	}

	protected static final LayoutScreenSizePack getLayoutScreenSizePackSummary12(
			final int layout) {
		// Small and normal screens get the three-entry item, and large and xlarge screens get the
		// five-entry item.
		return new LayoutScreenSizePack(
				getLayoutItemSummary12(layout),
				getLayoutItemSummary12(layout),
				getLayoutItemSummary122(layout),
				getLayoutItemSummary122(layout));
	}

	protected static final LayoutScreenSizePack getLayoutScreenSizePackSummary12() {
		return getLayoutScreenSizePackSummary12(R.layout.item_single_with_image_and_cal_subtle);
	}

	protected static final LayoutScreenSizePack getLayoutScreenSizePackSummary11() {
		return getLayoutScreenSizePackSummary11(R.layout.item_single_with_image_and_cal_subtle);
	}

	protected static final LayoutScreenSizePack getLayoutScreenSizePackSummary11(
			final int layout) {
		// One single-column item shared by every screen size.
		return new LayoutScreenSizePack(getLayoutItemSummary11(layout));
	}

	protected static final LayoutScreenSizePack getLayoutScreenSizePackVisibleArticle() {
		// The visible-article item is shared by every screen size.
		return new LayoutScreenSizePack(getLayoutItemVisibleArticle());
	}

	/**
	 * Single Column List Page
	 */
	protected static final LayoutScreenSizePack getLayoutScreenSizePackList(
			final int layout) {
		// The 20-entry list item is shared by every screen size.
		return new LayoutScreenSizePack(getLayoutItemList(layout));
	}
}
