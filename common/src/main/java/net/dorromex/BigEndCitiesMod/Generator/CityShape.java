/*
 * Defines named growth profiles for a city: each CityShape holds one Value function per growth
 * parameter, mapping normalized height and depth to a chance, count, radius or length. Instances
 * are built only inside this class, since the constructor is private. The static initializer
 * creates seven presets that override chosen defaults and stores them in PRESETS. custom() builds
 * a fresh shape whose functions read ModConfigs each time they are evaluated, and byName resolves
 * a name to either that custom shape or a preset. The ramp and lerp helpers give piecewise-linear
 * profiles that stay constant outside a band.
 */
package net.dorromex.BigEndCitiesMod.Generator;

import java.util.LinkedHashMap;
import java.util.Map;

import net.dorromex.BigEndCitiesMod.config.ModConfigs;

/**
 * Describes the silhouette a city grows into by giving every growth parameter a
 * value as a function of normalized height plus normalized generation depth,
 * both in {@code [0, 1]}.
 */
public final class CityShape {
	/**
	 * Key under which the shape is stored in PRESETS; every preset name is a lowercase literal, so
	 * the lowercased lookup in byName finds it.
	 */
	public final String name;

	/**
	 * Counts such as towerSegments and fatFloors are also returned as float through this
	 * interface.
	 */
	@FunctionalInterface
	public interface Value {
		float at(float height, float depth);
	}

	/**
	 * Each default applies to any preset that does not override it, regardless of height or
	 * depth.
	 */
	Value towerBridgeChance = (h, d) -> 2f / 3f;
	Value keepGrowingChance = (h, d) -> 0f;
	Value bridgeChance = (h, d) -> 0.5f;
	Value stairsChance = (h, d) -> 0.5f;
	Value climbChance = (h, d) -> 0.5f;

	Value towerSegments = (h, d) -> 3f;
	Value fatTowerChance = (h, d) -> 0.2f;
	/**
	 * The config field is read each time the lambda runs, not once when the shape is built.
	 */
	Value fatFloors = (h, d) -> ModConfigs.MAX_FAT_TOWERS;
	Value fatFloorChance = (h, d) -> 2f / 3f;

	Value houseEndChance = (h, d) -> 1f / 3f;
	Value houseTallChance = (h, d) -> 0.5f;

	Value inwardBias = (h, d) -> 0f;
	Value maxRadius = (h, d) -> 1f;
	Value minRadius = (h, d) -> 0f;
	Value bridgeLengthMin = (h, d) -> 1f;
	Value bridgeLengthMax = (h, d) -> ModConfigs.Bridge_Length;

	/**
	 * Unlike the Value fields, these four are plain numbers, so they do not vary with height or
	 * depth within one shape.
	 */
	float heightLimit = 1f;
	float baseHeight = 0f;
	/**
	 * Only tall (2) and pine (5) override this.
	 */
	int growthTrunks = 0;
	float centerZone = 0.25f;

	private CityShape(String name) {
		this.name = name;
	}

	/**
	 * Insertion order is kept, so iteration yields vanilla, flat, tall, mushroom, pine, ring,
	 * spire; custom is never stored here.
	 */
	public static final Map<String, CityShape> PRESETS = new LinkedHashMap<>();

	static {
		// Vanilla overrides only four parameters and inherits every other default.
		CityShape vanilla = new CityShape("vanilla");
		vanilla.towerBridgeChance = (h, d) -> 0.6f;
		vanilla.fatTowerChance = (h, d) -> 0.25f;
		vanilla.fatFloors = (h, d) -> 2f;
		vanilla.bridgeLengthMax = (h, d) -> 4f;
		register(vanilla);

		CityShape flat = new CityShape("flat");
		flat.heightLimit = 0.45f;
		// Depth-driven ramp: at d = 0.75, t = 0.5, giving 0.95 + 0.5 * (0.60 - 0.95) = 0.775.
		flat.towerBridgeChance = (h, d) -> ramp(d, 0.5f, 0.95f, 1f, 0.60f);
		flat.bridgeChance = (h, d) -> ramp(d, 0.3f, 0.85f, 1f, 0.45f);
		flat.stairsChance = (h, d) -> 0.08f;
		flat.climbChance = (h, d) -> 0.05f;
		flat.towerSegments = (h, d) -> 1f;
		flat.fatTowerChance = (h, d) -> ramp(d, 0.3f, 0.30f, 0.6f, 0.10f);
		flat.fatFloors = (h, d) -> 1f;
		flat.houseEndChance = (h, d) -> ramp(d, 0.5f, 0.05f, 1f, 0.35f);
		flat.houseTallChance = (h, d) -> 0.10f;
		flat.inwardBias = (h, d) -> -0.6f;
		flat.bridgeLengthMin = (h, d) -> 3f;
		register(flat);

		CityShape tall = new CityShape("tall");
		tall.baseHeight = 0.18f;
		tall.growthTrunks = 2;
		// Radius stays 0.60 up to h = 0.2 and then narrows linearly to 0.30 at h = 0.5 and above.
		tall.maxRadius = (h, d) -> ramp(h, 0.2f, 0.60f, 0.5f, 0.30f);
		// Each tall parameter switches at h = 0.2 between a wide, low base layer and the upper
		// tower behaviour.
		tall.towerBridgeChance = (h, d) -> h < 0.2f ? 0.9f : 0.7f;
		tall.bridgeChance = (h, d) -> h < 0.2f ? 0.8f : 0.35f;
		tall.stairsChance = (h, d) -> h < 0.2f ? 0.10f : 0.8f;
		tall.climbChance = (h, d) -> h < 0.2f ? 0.05f : 0.7f;
		tall.towerSegments = (h, d) -> h < 0.2f ? 1f : 3f;
		tall.fatTowerChance = (h, d) -> h < 0.2f ? 0.2f : 0.20f;
		tall.houseEndChance = (h, d) -> h < 0.2f ? 0.05f : ramp(h, 0.8f, 0.0f, 1f, 0.5f);
		// At h = 0.9 this gives 1 + 2/3 * (0.3 - 1) ≈ 0.53, decreasing to 0.3 from h = 0.95 up.
		tall.keepGrowingChance = (h, d) -> h < 0.2f ? 0.0f : ramp(h, 0.8f, 1f, 0.95f, 0.3f);
		tall.houseTallChance = (h, d) -> h < 0.2f ? 0.2f : 0.8f;
		tall.inwardBias = (h, d) -> h < 0.2f ? -0.5f : 0.7f;
		tall.bridgeLengthMin = (h, d) -> h < 0.2f ? 2f : 1f;
		tall.bridgeLengthMax = (h, d) -> h < 0.2f ? ModConfigs.Bridge_Length : Math.min(ModConfigs.Bridge_Length, 4);
		register(tall);

		CityShape mushroom = new CityShape("mushroom");
		// A narrow stem of radius 0.30 up to h = 0.3 that widens into the cap; at h = 0.36 the
		// radius is 0.30 + 0.5 * 0.70 = 0.65.
		mushroom.maxRadius = (h, d) -> ramp(h, 0.3f, 0.30f, 0.42f, 1.0f);
		mushroom.towerBridgeChance = (h, d) -> ramp(h, 0.3f, 0.75f, 0.4f, 0.95f);
		mushroom.bridgeChance = (h, d) -> ramp(h, 0.3f, 0.45f, 0.4f, 0.9f);
		mushroom.stairsChance = (h, d) -> ramp(h, 0.3f, 0.85f, 0.4f, 0.08f);
		mushroom.climbChance = (h, d) -> ramp(h, 0.3f, 0.7f, 0.4f, 0.05f);
		mushroom.towerSegments = (h, d) -> h < 0.35f ? 3f : 1f;
		mushroom.fatTowerChance = (h, d) -> ramp(h, 0.3f, 0.4f, 0.4f, 0.2f);
		mushroom.fatFloors = (h, d) -> h < 0.35f ? ModConfigs.MAX_FAT_TOWERS : 1f;
		mushroom.houseEndChance = (h, d) -> ramp(h, 0.4f, 0.05f, 0.75f, 0.45f);
		mushroom.houseTallChance = (h, d) -> ramp(h, 0.3f, 0.8f, 0.4f, 0.1f);
		mushroom.inwardBias = (h, d) -> ramp(h, 0.3f, 0.6f, 0.4f, -0.7f);
		mushroom.bridgeLengthMin = (h, d) -> h < 0.35f ? 1f : 3f;
		mushroom.bridgeLengthMax = (h, d) -> h < 0.35f ? 3f : ModConfigs.Bridge_Length;
		register(mushroom);

		CityShape pine = new CityShape("pine");
		pine.baseHeight = 0.22f;
		pine.growthTrunks = 5;
		// The inverse of mushroom: full radius at the base, tapering to 0.15 by h = 0.85; at h =
		// 0.535 the radius is 0.575.
		pine.maxRadius = (h, d) -> ramp(h, 0.22f, 1.0f, 0.85f, 0.15f);
		pine.towerBridgeChance = (h, d) -> ramp(h, 0.25f, 0.95f, 0.75f, 0.7f);
		pine.bridgeChance = (h, d) -> ramp(h, 0.22f, 0.9f, 0.65f, 0.5f);
		pine.stairsChance = (h, d) -> ramp(h, 0.22f, 0.05f, 0.4f, 0.55f);
		pine.climbChance = (h, d) -> ramp(h, 0.22f, 0.05f, 0.4f, 0.5f);
		pine.towerSegments = (h, d) -> h < 0.25f ? 1f : 3f;
		pine.fatTowerChance = (h, d) -> ramp(h, 0.22f, 0.3f, 0.4f, 0.25f);
		pine.fatFloors = (h, d) -> h < 0.25f ? 1f : ModConfigs.MAX_FAT_TOWERS;
		pine.houseEndChance = (h, d) -> ramp(h, 0.45f, 0.05f, 0.9f, 0.4f);
		pine.houseTallChance = (h, d) -> ramp(h, 0.22f, 0.05f, 0.4f, 0.6f);
		pine.inwardBias = (h, d) -> h < 0.22f ? -0.7f : 0.7f;
		pine.bridgeLengthMin = (h, d) -> h < 0.22f ? 3f : 1f;
		register(pine);

		CityShape ring = new CityShape("ring");
		// A non-zero minimum radius together with the maximum confines growth to a band.
		ring.minRadius = (h, d) -> 0.35f;
		ring.maxRadius = (h, d) -> 0.95f;
		ring.towerBridgeChance = (h, d) -> 0.9f;
		ring.bridgeChance = (h, d) -> ramp(d, 0.1f, 0.9f, 0.8f, 0.55f);
		ring.stairsChance = (h, d) -> ramp(d, 0.1f, 0.05f, 0.3f, 0.2f);
		ring.climbChance = (h, d) -> 0.1f;
		ring.towerSegments = (h, d) -> 1f;
		ring.fatTowerChance = (h, d) -> 0.25f;
		ring.fatFloors = (h, d) -> 2f;
		ring.houseEndChance = (h, d) -> ramp(d, 0.3f, 0.05f, 1f, 0.3f);
		ring.houseTallChance = (h, d) -> 0.3f;
		// Only the centre zone (depth below 0.05, matching centerZone) gets the long 11 to 14
		// bridges that span to the ring.
		ring.bridgeLengthMin = (h, d) -> d < 0.05f ? 11f : 2f;
		ring.bridgeLengthMax = (h, d) -> d < 0.05f ? 14f : ModConfigs.Bridge_Length;
		ring.heightLimit = 0.6f;
		ring.centerZone = 0.05f;
		register(ring);

		CityShape spire = new CityShape("spire");
		spire.maxRadius = (h, d) -> 0.5f;
		// Inside the centre zone every tower is fat, with up to ten fat floors continued at chance
		// 0.92.
		spire.fatTowerChance = (h, d) -> d < 0.05f ? 1.0f : 0.1f;
		spire.fatFloors = (h, d) -> d < 0.05f ? 10f : 2f;
		spire.fatFloorChance = (h, d) -> d < 0.05f ? 0.92f : 0.5f;
		spire.towerBridgeChance = (h, d) -> 0.3f;
		spire.bridgeChance = (h, d) -> d < 0.05f ? 0.7f : 0.3f;
		spire.stairsChance = (h, d) -> 0.3f;
		spire.climbChance = (h, d) -> 0.3f;
		spire.towerSegments = (h, d) -> 2f;
		spire.houseEndChance = (h, d) -> 0.55f;
		spire.houseTallChance = (h, d) -> 0.3f;
		spire.bridgeLengthMax = (h, d) -> 2f;
		spire.centerZone = 0.05f;
		register(spire);
	}

	private static void register(CityShape shape) {
		// A later shape with the same name replaces the earlier entry.
		PRESETS.put(shape.name, shape);
	}

	/**
	 * Returns a new instance on every call; centerZone copies CENTER_PROGRESS once here, while the
	 * lambdas below read their config values whenever they are evaluated.
	 */
	public static CityShape custom() {
		CityShape c = new CityShape("custom");
		c.centerZone = ModConfigs.CENTER_PROGRESS;

		c.towerBridgeChance =
				(h, d) -> ModConfigs.MoreBranches ? 2f / 3f : 1f / 3f;
		// With h = 0.2 and d = 0.6, progress is 0.6, so the chance is START + 0.6 * (END - START).
		c.bridgeChance = (h, d) -> ModConfigs.MoreBranches
				? lerp(progress(h, d),
						ModConfigs.BRANCHING_BRIDGE_CHANCE_START,
						ModConfigs.BRANCHING_BRIDGE_CHANCE_END)
				: lerp(progress(h, d),
						ModConfigs.BRIDGE_CHANCE_START,
						ModConfigs.BRIDGE_CHANCE_END);
		c.stairsChance =
				(h, d) -> lerp(progress(h, d),
						ModConfigs.STAIRS_CHANCE_START,
						ModConfigs.STAIRS_CHANCE_END);
		c.climbChance =
				(h, d) -> lerp(progress(h, d),
						ModConfigs.BRIDGE_CLIMB_CHANCE_START,
						ModConfigs.BRIDGE_CLIMB_CHANCE_END);
		// Math.round snaps the interpolated count to a whole number: with START 3 and END 1 at
		// progress 0.3, lerp gives 2.4, which rounds to 2.
		c.towerSegments =
				(h, d) -> Math.round(lerp(progress(h, d),
						ModConfigs.TOWER_SEGMENTS_START,
						ModConfigs.TOWER_SEGMENTS_END));
		c.fatTowerChance = (h, d) -> {
			float p = progress(h, d);
			// The centre test runs first, so it wins if ENDS_PROGRESS is not above
			// CENTER_PROGRESS.
			if (p < ModConfigs.CENTER_PROGRESS)
				return ModConfigs.FAT_TOWER_CHANCE_CENTER;
			return p >= ModConfigs.ENDS_PROGRESS
					? ModConfigs.FAT_TOWER_CHANCE_ENDS
					: ModConfigs.FAT_TOWER_CHANCE_MIDDLE;
		};
		// With MAX_FAT_TOWERS = 4 this is 1 - 1/4 = 0.75; any value of 3 or less gives 1 - 1/3 ≈
		// 0.667.
		c.fatFloorChance =
				(h, d) -> 1f - 1f / Math.max(3, ModConfigs.MAX_FAT_TOWERS);
		return c;
	}

	public static CityShape byName(String name) {
		// Name must not be null; "custom" matches case-insensitively and builds a fresh shape, and
		// any other name not in PRESETS yields null.
		if (name.equalsIgnoreCase("custom")) {
			return custom();
		}
		return PRESETS.get(name.toLowerCase());
	}

	/**
	 * Progress is whichever of height and depth is further along, so a piece near the top or
	 * deep in the tree counts as late growth even if the other coordinate is still small.
	 */
	private static float progress(float h, float d) {
		return Math.max(h, d);
	}

	/** Unclamped: t outside [0, 1] extrapolates past a and b. */
	static float lerp(float t, float a, float b) {
		return a + t * (b - a);
	}

	/**
	 * Holds v0 at or below x0 and v1 at or above x1, interpolating between them; when x0 equals
	 * x1, the first two checks return before the division, so it never divides by zero.
	 */
	static float ramp(float x, float x0, float v0, float x1, float v1) {
		if (x <= x0)
			return v0;
		if (x >= x1)
			return v1;
		float t = (x - x0) / (x1 - x0);
		return lerp(t, v0, v1);
	}
}
