/*
 * Generates random rows of inventory items from a pool of gun types, either by quality-tier odds
 * or by price-band odds, and builds trade-up results. generateGunsRow compares one uniform draw
 * against the cumulative bounds in GenProperties to pick a tier, then picks a random gun from that
 * tier. generateInventory then rolls that gun's wear state, StatTrak flag and price.
 * generateGunsRowByPrice works the same way with PriceEdge bands, whose gun lists are cached per
 * edge. tradeUp draws a case weighted by where the input items came from and returns a gun one
 * quality higher.
 */
package com.belbelix.caseopener.utils;

import com.belbelix.caseopener.CasesApp;
import com.belbelix.caseopener.R;
import com.belbelix.caseopener.database.DBHelper;
import com.belbelix.caseopener.model.Case;
import com.belbelix.caseopener.model.GunType;
import com.belbelix.caseopener.model.Inventory;
import com.belbelix.caseopener.model.types.GunQuality;
import com.belbelix.caseopener.model.types.GunState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class GunUtils {
	/**
	 * One price band: a draw below upPercent, and not below any earlier edge's bound, selects guns
	 * priced in [minPrice, maxPrice).
	 */
	static class PriceEdge {
		/**
		 * Filled on the first getGuns call and reused afterwards, so the band keeps the list built
		 * from the first allGuns passed in and later arguments are ignored.
		 */
		private List<GunType> guns;
		float upPercent;
		float minPrice;
		float maxPrice;

		public PriceEdge(float upPercent, float minPrice, float maxPrice) {
			this.upPercent = upPercent;
			this.minPrice = minPrice;
			this.maxPrice = maxPrice;
		}

		public List<GunType> getGuns(List<GunType> allGuns) {
			if (guns != null)
				return guns;
			guns = getInterval(allGuns, minPrice, maxPrice);
			return guns;
		}
	}

	/**
	 * Seeds from the current time, so two calls in the same millisecond produce the same sequence
	 * of draws.
	 */
	public static List<Inventory> generateGunsRow(List<GunType> allGuns, int count, GenProperties properties) {
		return generateGunsRow(allGuns, count, new Random(System.currentTimeMillis()), properties);
	}

	/**
	 * The first entry of cCase.guns, truncated to int, selects a preset of cumulative tier bounds;
	 * a value not listed keeps the no-argument GenProperties.
	 */
	public static List<Inventory> generateGunsRow(List<GunType> allGuns, int count, Case cCase) {
		GenProperties properties = new GenProperties();
		switch ((int) cCase.guns[0]) {
			case 500:
				properties = new GenProperties(0.25D, 0.5D, 0.95D, 0.99D, 0.999D, 1.0D);
				break;
			case 514:
				properties = new GenProperties(0.25D, 0.5D, 0.9D, 0.98D, 1.0D, 1.0D);
				break;
			case 530:
				properties = new GenProperties(0.25D, 0.5D, 0.85D, 0.95D, 0.98D, 1.0D);
				break;
			case 546:
				properties = new GenProperties(0.0D, 0.3D, 0.6D, 1.0D, 1.0D, 1.0D);
				break;
			case 881:
				properties = new GenProperties(0.0D, 0.0D, 0.6D, 0.87D, 0.96D, 0.98D);
				// The six-argument constructor leaves isDefault false, so these presets set it
				// explicitly.
				properties.isDefault = true;
				break;
			case 922:
			case 938:
			case 982:
			case 997:
			case 1023:
			case 1038:
			case 1053:
			case 1068:
				properties = new GenProperties(0.50D, 0.75D, 0.95D, 1.0D, 1.0D, 1.0D);
				break;
			case 951:
				properties = new GenProperties(0.0D, 0.7D, 0.9D, 1.0D, 1.0D, 1.0D);
				break;
			case 574:
				properties = new GenProperties(0.25D, 0.5D, 0.90D, 0.99D, 0.999D, 1.0D);
				break;
			case 945:
			case 976:
			case 1047:
				properties = new GenProperties(0.50D, 0.80D, 1.0D, 1.0D, 1.0D, 1.0D);
				break;
			case 1105:
				properties = new GenProperties(0.0D, 0.0D, 0.50D, 0.80D, 0.95D, 0.995D);
				properties.isDefault = true;
				break;
			case 589:
				properties = new GenProperties(0.25D, 0.5D, 0.90D, 0.98D, 1.0D, 1.0D);
				break;
			case 559:
			case 960:
			case 1089:
				properties = new GenProperties(0.25D, 0.5D, 0.85D, 0.95D, 1.0D, 1.0D);
				break;
			case 1012:
				properties = new GenProperties(0.60D, 0.70D, 0.85D, 0.95D, 1.0D, 1.0D);
				break;
			case 1083:
				properties = new GenProperties(0.75D, 0.90D, 1.0D, 1.0D, 1.0D, 1.0D);
				break;
		}

		return generateGunsRow(allGuns, count, properties);
	}

	/**
	 * Each item takes one draw gen in [0, 1) and walks the cumulative bounds: below whiteUp is
	 * white, below blueUp is blue, and so on up to redUp, and anything at or above redUp becomes
	 * the special item. With the default bounds (0, 0, 0.5, 0.8, 0.95, 0.99), gen 0.97 is not
	 * below 0.95 but is below 0.99, so it lands in red; bounds of 0 make white and blue
	 * unreachable.
	 */
	public static List<Inventory> generateGunsRow(List<GunType> allGuns, int count, Random random, GenProperties properties) {
		List<Inventory> result = new ArrayList<>();
		List<GunType> whites = filter(allGuns, GunQuality.WHITE);
		List<GunType> blues = filter(allGuns, GunQuality.BLUE);
		List<GunType> darkBlues = filter(allGuns, GunQuality.DARK_BLUE);
		List<GunType> purples = filter(allGuns, GunQuality.PURPLE);
		// Pink and red pools are filtered lazily, only once a draw first falls in their band.
		List<GunType> pinks = null;
		List<GunType> reds = null;

		for (int i = 0; i < count; i++) {
			double gen = random.nextDouble();
			GunType gunType;
			if (gen < properties.whiteUp) {
				if (whites.isEmpty()) {
					// A draw that lands on an empty tier is not counted: i is decremented, so the
					// row still ends with count items.
					i--;
					continue;
				}
				gunType = whites.get(random.nextInt(whites.size()));
			} else if (gen >= properties.whiteUp && gen < properties.blueUp) {
				if (blues.isEmpty()) {
					i--;
					continue;
				}
				gunType = blues.get(random.nextInt(blues.size()));
			} else if (gen >= properties.blueUp && gen < properties.darkBlueUp) {
				if (darkBlues.isEmpty()) {
					i--;
					continue;
				}
				gunType = darkBlues.get(random.nextInt(darkBlues.size()));
			} else if (gen >= properties.darkBlueUp && gen < properties.purpleUp) {
				if (purples.isEmpty()) {
					i--;
					continue;
				}
				gunType = purples.get(random.nextInt(purples.size()));
			} else if (gen >= properties.purpleUp && gen < properties.pinkUp) {
				if (pinks == null) {
					pinks = filter(allGuns, GunQuality.PINK);
				}

				if (pinks.isEmpty()) {
					i--;
					continue;
				}
				gunType = pinks.get(random.nextInt(pinks.size()));

			} else if (gen >= properties.pinkUp && gen < properties.redUp) {
				if (reds == null) {
					reds = filter(allGuns, GunQuality.RED);
				}

				if (reds.isEmpty()) {
					i--;
					continue;
				}
				gunType = reds.get(random.nextInt(reds.size()));
			} else {
				// Draws at or above redUp yield a placeholder yellow item with a null id, a
				// localized label and price 0. It is added directly, skipping the wear and
				// StatTrak rolls of generateInventory.
				gunType = new GunType(null, CasesApp.getAppContext().getString(R.string.special_item), "rare.png", GunQuality.YELLOW, 0.f);
				result.add(new Inventory(gunType, GunState.FACTORY_NEW, 0.0f, false));
				continue;
			}

			result.add(generateInventory(gunType, random));
		}

		return result;
	}

	/**
	 * Builds cumulative price bands for the requested quality. Each table's upPercent values rise
	 * to 1.00, so every draw matches some edge, and the last band runs up to Float.MAX_VALUE. A
	 * quality without a table throws.
	 */
	public static List<Inventory> generateGunsRowByPrice(List<GunType> allGuns, int count, GunQuality bound) {
		List<PriceEdge> edges = new ArrayList<>();

		switch (bound) {
			case YELLOW:
				edges.add(new PriceEdge(0.70f, 0.f, 60.f));
				edges.add(new PriceEdge(0.90f, 60.f, 100.f));
				edges.add(new PriceEdge(0.95f, 100.f, 200.f));
				edges.add(new PriceEdge(0.99f, 200.f, 300.f));
				edges.add(new PriceEdge(1.00f, 300.f, Float.MAX_VALUE));
				break;
			case RED:
				edges.add(new PriceEdge(0.80f, 0.f, 5.f));
				edges.add(new PriceEdge(0.90000004f, 5.f, 10.f));
				edges.add(new PriceEdge(0.95000005f, 10.f, 20.f));
				edges.add(new PriceEdge(0.98f, 20.f, 40.f));
				edges.add(new PriceEdge(0.995f, 40.f, 115.f));
				edges.add(new PriceEdge(0.999f, 115.f, 400.f));
				edges.add(new PriceEdge(1.00f, 400.f, Float.MAX_VALUE));
				break;
			case PINK:
				edges.add(new PriceEdge(0.60f, 0.f, 4.f));
				edges.add(new PriceEdge(0.80f, 4.f, 8.f));
				edges.add(new PriceEdge(0.90000004f, 8.f, 20.f));
				edges.add(new PriceEdge(0.98f, 20.f, 46.f));
				edges.add(new PriceEdge(0.995f, 46.f, 140.f));
				edges.add(new PriceEdge(1.00f, 140.f, Float.MAX_VALUE));
				break;
			case PURPLE:
				edges.add(new PriceEdge(0.75f, 0.f, 2.f));
				edges.add(new PriceEdge(0.90f, 2.f, 7.f));
				edges.add(new PriceEdge(0.96f, 7.f, 10.f));
				edges.add(new PriceEdge(0.98999995f, 10.f, 26.f));
				edges.add(new PriceEdge(1.00f, 26.f, Float.MAX_VALUE));
				break;
			case DARK_BLUE:
				edges.add(new PriceEdge(0.60f, 0.f, 0.5f));
				edges.add(new PriceEdge(0.90000004f, 0.5f, 1.f));
				edges.add(new PriceEdge(0.97f, 1.f, 3.f));
				edges.add(new PriceEdge(1.00f, 3.f, Float.MAX_VALUE));
				break;
		}

		if (edges.isEmpty())
			throw new RuntimeException("Use only dark blue, purple, pink, red and yellow qualities!");
		return generateGunsRowByPrice(allGuns, count, edges);
	}

	/**
	 * Sorts allGuns by price in place, which reorders the caller's list. Each item uses the first
	 * edge with gen < upPercent: with the YELLOW table, gen 0.93 passes 0.70 and 0.90 and stops at
	 * 0.95, giving guns priced in [100, 200). A band with no guns is redrawn without counting.
	 */
	public static List<Inventory> generateGunsRowByPrice(List<GunType> allGuns, int count, List<PriceEdge> edges) {
		List<Inventory> result = new ArrayList<>();
		Collections.sort(allGuns, new Comparator<GunType>() {
			@Override
			public int compare(GunType lhs, GunType rhs) {
				return Float.compare(lhs.price, rhs.price);
			}
		});
		Random rnd = new Random(System.currentTimeMillis());

		for (int i = 0; i < count; i++) {
			double gen = rnd.nextDouble();

			List<GunType> guns = null;
			for (PriceEdge edge : edges) {
				if (gen < edge.upPercent) {
					guns = edge.getGuns(allGuns);
					break;
				}
			}

			if (guns == null || guns.isEmpty()) {
				i--;
				continue;
			}
			result.add(generateInventory(guns.get(rnd.nextInt(guns.size())), rnd));
		}

		return result;
	}

	/**
	 * Возвращает отфильтрованный массив оружий по интервалу цен
	 */
	private static List<GunType> getInterval(List<GunType> allGuns, float min, float max) {
		// Min is inclusive and max exclusive, so bands that share an edge price never both contain
		// a gun.
		List<GunType> interval = new ArrayList<>();
		for (GunType gunType : allGuns) {
			if (gunType.price >= min && gunType.price < max)
				interval.add(gunType);
		}
		return interval;
	}

	/**
	 * Trade items with same Quality
	 *
	 * @param items array of Inventory
	 * @return new gun
	 */
	public static Inventory tradeUp(List<Inventory> items) {
		// items must be non-empty; the first item's quality stands for the input quality of the
		// whole trade.
		GunQuality qualityA = items.get(0).getType().quality;

		GunQuality newQuality = null;
		boolean isStatTrack;
		int statTrakCount = 0;

		Map<Long, Integer> mapCount = new HashMap<>();

		long caseId = 0;

		// Each item's type id is looked up in the gun-type-to-case map and tallied per case; the
		// result is unboxed into a long, so every type id must be present in the map.
		for (Inventory item : items) {
			// count statTrak items
			if (item.isStatTrack)
				statTrakCount++;
			// count every item's collections
			caseId = DBHelper.getGunTypeCasesMap().get(item.getType().id);

			if (!mapCount.containsKey(caseId)) {
				mapCount.put(caseId, 1);
			} else {
				mapCount.put(caseId, mapCount.get(caseId) + 1);
			}
		}

		// Random case ID
		int sum = 0;
		for (Integer value : mapCount.values())
			sum += value;

		Random rnd = new Random(System.currentTimeMillis());

		// Weighted pick: rand falls in [0, sum) and counts are accumulated until rand is below the
		// running total. With tallies A=7 and B=3, rand 8 passes A (8 >= 7) and stops at B (8 <
		// 10), so each case wins in proportion to its share of the inputs, whatever order the
		// HashMap iterates in.
		int rand = rnd.nextInt(sum);
		int count = 0;
		for (Map.Entry<Long, Integer> entry : mapCount.entrySet()) {
			count += entry.getValue();
			if (rand < count) {
				caseId = entry.getKey();
				break;
			}
		}

		// Loads the chosen case's gun types; the target quality is the constant right after
		// qualityA in GunQuality's declaration order.
		List<GunType> allGuns = DBHelper.getGunTypesBy(DBHelper.getRead().get(Case.class, caseId), true);
		// choose new Quality
		newQuality = GunQuality.values()[qualityA.ordinal() + 1];

		// get new GunType
		List<GunType> newQualityGuns = GunUtils.filter(allGuns, newQuality);

		// The chosen case may hold no guns of the target quality, and then null is returned
		// instead of an item.
		if (newQualityGuns.isEmpty()) {
			return null;
		}
		// StatTrak is rolled with probability statTrakCount / items.size(): with 10 inputs of
		// which 3 are StatTrak, nextInt(10) < 3 holds 30% of the time.
		GunType gunType = newQualityGuns.get(rnd.nextInt(newQualityGuns.size()));

		// set new params of item
		isStatTrack = (rnd.nextInt(items.size()) < statTrakCount);

		GunState state = GunState.values()[rnd.nextInt(GunState.values().length)];

		// Same price formula as generateInventory: base price times the wear factor, and times the
		// quality factor as well when StatTrak.
		float price = gunType.price * state.factor;
		price *= isStatTrack ? gunType.quality.factor : 1.f;

		return new Inventory(gunType, state, price, isStatTrack);
	}

	/**
	 * Picks a uniformly random wear state and gives a 10% StatTrak chance, which is skipped for
	 * ids accepted by isSouvenirOrGlove. If state.factor were 0.8, a base price of 10 gives 8, and
	 * a StatTrak roll with a quality factor of 2 would give 16.
	 */
	public static Inventory generateInventory(final GunType gunType, Random rnd) {
		GunState state = GunState.values()[rnd.nextInt(GunState.values().length)];
		boolean isStatTrak = !GunUtils.isSouvenirOrGlove(gunType.id) && rnd.nextFloat() < 0.1f;

		float price = gunType.price * state.factor;
		price *= isStatTrak ? gunType.quality.factor : 1.f;

		return new Inventory(gunType, state, price, isStatTrak);
	}

	/**
	 * Calls init on every item first, then regroups the items from YELLOW down to WHITE, keeping
	 * input order within each group; an item of any other quality is left out of the result.
	 */
	public static List<Inventory> sortInventory(List<Inventory> invent) {
		for (Inventory inventory : invent) {
			inventory.init();
		}

		List<Inventory> result = new ArrayList<>();
		result.addAll(filterInventory(invent, GunQuality.YELLOW));
		result.addAll(filterInventory(invent, GunQuality.RED));
		result.addAll(filterInventory(invent, GunQuality.PINK));
		result.addAll(filterInventory(invent, GunQuality.PURPLE));
		result.addAll(filterInventory(invent, GunQuality.DARK_BLUE));
		result.addAll(filterInventory(invent, GunQuality.BLUE));
		result.addAll(filterInventory(invent, GunQuality.WHITE));
		return result;
	}

	public static List<Inventory> filterInventory(List<Inventory> oldArray, final GunQuality quality) {
		List<Inventory> newArray = new ArrayList<>();

		for (Inventory inventory : oldArray) {
			if (inventory.type.quality == quality)
				newArray.add(inventory);
		}

		return newArray;
	}

	/**
	 * Scans from the end and returns on the first match; an empty list gives false.
	 */
	public static boolean ifExist(List<GunType> oldArray, final GunQuality quality) {
		for (int i = oldArray.size() - 1; i >= 0; i--) {
			if (oldArray.get(i).quality == quality)
				return true;
		}
		return false;
	}

	public static List<GunType> filter(List<GunType> oldArray, final GunQuality quality) {
		List<GunType> newArray = new ArrayList<>();

		for (GunType gunType : oldArray) {
			if (gunType.quality == quality)
				newArray.add(gunType);
		}

		return newArray;
	}

	/**
	 * Keeps guns matching either quality, in their original order.
	 */
	public static List<GunType> filter(List<GunType> oldArray, final GunQuality q1, final GunQuality q2) {
		List<GunType> newArray = new ArrayList<>();

		for (GunType gunType : oldArray) {
			if (gunType.quality == q1 || gunType.quality == q2)
				newArray.add(gunType);
		}

		return newArray;
	}

	/**
	 * Sorts the given list in place and returns that same instance.
	 */
	public static List<GunType> sortByPrice(List<GunType> oldArray) {
		Collections.sort(oldArray, new Comparator<GunType>() {
			@Override public int compare(GunType lhs, GunType rhs) {
				return Float.compare(lhs.price, rhs.price);
			}
		});

		return oldArray;
	}

	/**
	 * True for ids in two inclusive ranges; generateInventory uses it to rule out StatTrak.
	 */
	public static boolean isSouvenirOrGlove(long gun) {
		return (gun >= 500 && gun <= 603) || (gun >= 898 && gun <= 1104);
	}

	/**
	 * Cumulative upper bounds in [0, 1], one per tier, read in order. A tier whose bound equals
	 * the previous one can never be drawn.
	 */
	public static class GenProperties {
		final double whiteUp;
		final double blueUp;
		final double darkBlueUp;
		final double purpleUp;
		final double pinkUp;
		final double redUp;
		boolean isDefault;

		public GenProperties() {
			this(0.0D, 0.0D, 0.5D, 0.8D, 0.95D, 0.99D);
			isDefault = true;
		}

		public GenProperties(double whiteUp, double blueUp, double darkBlueUp, double purpleUp, double pinkUp, double redUp) {
			this.whiteUp = whiteUp;
			this.blueUp = blueUp;
			this.darkBlueUp = darkBlueUp;
			this.purpleUp = purpleUp;
			this.pinkUp = pinkUp;
			this.redUp = redUp;
			isDefault = false;
		}
	}
}
