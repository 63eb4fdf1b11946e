/*
 * Builds the piece list for one enlarged city by recursive expansion from a fixed starting house.
 * recursiveChildren runs a section generator into a fresh batch, then tests each batch piece
 * against placed pieces, the chunk radius, maxY and the shape's silhouette, and commits the batch
 * only if every test passes. The generators chain through recursiveChildren: towers add bridges
 * through addBridges, bridges end in a ship or a house tower, houses may add towers, and towers
 * may become fat towers. One generator instance per city holds the counters, tag sets, growth
 * points and ship spots. A base pass, a growth pass and guaranteeShip then run in that order.
 */
package net.dorromex.BigEndCitiesMod.Generator;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.dorromex.BigEndCitiesMod.BigEndCitiesMod;
import net.dorromex.BigEndCitiesMod.config.ModConfigs;
import net.minecraft.class_2338;
import net.minecraft.class_2470;
import net.minecraft.class_3341;
import net.minecraft.class_3342;
import net.minecraft.class_3443;
import net.minecraft.class_3485;
import net.minecraft.class_4076;
import net.minecraft.class_5819;

public class BiggerEndCityGenerator {
	/**
	 * Cap on addHelper calls per city, discarded pieces included; once reached, recursiveChildren
	 * refuses every new batch and startHouseTower logs a warning.
	 */
	private static final int MAX_ATTEMPTS = 50000;

	/**
	 * Chance that a zero-floor house tries addLootFloors before falling back to a plain roof, used
	 * only when MoreLootRooms is on.
	 */
	private static final float LOOT_ROOM_CHANCE = 0.6f;

	/**
	 * Centre for horizontal distances, chunk-radius checks and the 0 end of height().
	 */
	private final class_2338 origin;
	/**
	 * Ceiling for batch pieces and ships, and the 1 end of height(); heightLimitY and baseLimitY
	 * are fractions of the span from origin Y to this.
	 */
	private final int maxY;
	/**
	 * Supplies the curves sampled at (height, depth) for every random choice, plus the height and
	 * radius bounds.
	 */
	private final CityShape shape;
	/**
	 * The caller's list, set once by startHouseTower before generation; recursiveChildren compares
	 * batch lists against it by reference to tell nested batches apart.
	 */
	private List<class_3443> cityPieces;
	/**
	 * Counts every addHelper call, whether or not the piece survives its batch.
	 */
	private int attempts;
	/**
	 * Built pieces dropped with a rejected batch. Attempts less these count the city so far,
	 * including pieces still waiting in nested batches.
	 */
	private int discarded;
	/**
	 * Ships placed so far; the bridge generator stops adding ships at MAX_SHIPS.
	 */
	private int ships;
	/**
	 * Set by the first tower generated, so only that tower gets a guaranteed keep-growing result.
	 */
	private boolean firstTowerDone;
	/**
	 * True only during the first recursion when the shape has a base height; it enables the house
	 * height limit and the saving of failed bridges.
	 */
	private boolean basePass;
	/**
	 * Bridge starts whose bridge failed during the base pass, each with the depth it was tried at,
	 * replayed by growFromBase.
	 */
	private final List<Pair<class_3342.class_3343, Integer>> growthPoints = new ArrayList<>();
	/**
	 * Bridge tips that got a house instead of a ship, with the rise (0 or 4) at that tip, for
	 * guaranteeShip.
	 */
	private final List<Pair<class_3342.class_3343, Integer>> shipSpots = new ArrayList<>();
	/**
	 * Identity-based sets, so a tag follows the exact piece object; inSilhouette reads the bridge,
	 * ship and house tags.
	 */
	private final Set<class_3443> bridgePieces = Collections.newSetFromMap(new IdentityHashMap<>());
	private final Set<class_3443> shipPieces = Collections.newSetFromMap(new IdentityHashMap<>());
	private final Set<class_3443> housePieces = Collections.newSetFromMap(new IdentityHashMap<>());

	/**
	 * Only startHouseTower creates an instance, one per city.
	 */
	private BiggerEndCityGenerator(class_2338 origin, int maxY, CityShape shape) {
		this.origin = origin;
		this.maxY = maxY;
		this.shape = shape;
	}

	/**
	 * generate appends pieces to the batch it is given and returns false to reject that batch; of
	 * the four generators here only the house one uses blockPos.
	 */
	private interface SectionGenerator {
		void init();

		boolean generate(
				class_3485 structureTemplateManager,
				int genDepth,
				class_3342.class_3343 startPiece,
				class_2338 blockPos,
				List<class_3443> list,
				class_5819 random
		);
	}

	/**
	 * Builds a house at blockPos from startPiece, optionally topped by a tower.
	 */
	private final SectionGenerator HOUSE_TOWER_GENERATOR = new SectionGenerator() {
		public void init() {}

		public boolean generate(
			final class_3485 structureTemplateManager,
			final int genDepth,
			final class_3342.class_3343 startPiece,
			final class_2338 blockPos,
			final List<class_3443> list,
			final class_5819 random
		) {
			// The same depth guard as recursiveChildren, which has already checked this genDepth.
			if (genDepth > ModConfigs.MAX_DEPTH) return false;
			// Every piece of the house keeps the rotation of the piece it grows from.
			class_2470 blockRotation = startPiece.method_41626().method_15113();
			// Each house's base floor is tagged, so inSilhouette can hold houses below baseLimitY
			// during the base pass.
			class_3342.class_3343 lastPiece = addHelper(list, addPiece(structureTemplateManager, startPiece, blockPos, "base_floor", blockRotation, true));
			housePieces.add(lastPiece);

			float h = height(startPiece);
			float d = depth(genDepth);

			// Two rolls pick the floor count. For example, with houseEndChance 0.3 and
			// houseTallChance 0.5, no floors has chance 0.3, two floors 0.7 × 0.5 = 0.35 and one
			// floor 0.35.
			int numFloors = random.method_43057() < shape.houseEndChance.at(h, d) ? 0
				: random.method_43057() < shape.houseTallChance.at(h, d) ? 2
				: 1;
			if (numFloors == 0) {
				// Room - Possibly add loot
				if (ModConfigs.MoreLootRooms && random.method_43057() < LOOT_ROOM_CHANCE && addLootFloors(structureTemplateManager, lastPiece, blockRotation, list))
					return true;

				// Reached when loot is off, the loot roll fails, or addLootFloors found no room;
				// the room then gets a plain roof and no tower.
				addHelper(list, addPiece(structureTemplateManager, lastPiece, new class_2338(-1, 4, -1), "base_roof", blockRotation, true));
			} else if (numFloors == 1) {
				lastPiece = addHelper(list, addPiece(structureTemplateManager, lastPiece, new class_2338(-1, 0, -1), "second_floor_2", blockRotation, false));
				lastPiece = addHelper(list, addPiece(structureTemplateManager, lastPiece, new class_2338(-1, 8, -1), "second_roof", blockRotation, false));
				// The tower's result is ignored, so a rejected tower leaves the house standing.
				recursiveChildren(structureTemplateManager, TOWER_GENERATOR, genDepth, lastPiece, null, list, random);
			} else if (numFloors == 2) {
				lastPiece = addHelper(list, addPiece(structureTemplateManager, lastPiece, new class_2338(-1, 0, -1), "second_floor_2", blockRotation, false));
				lastPiece = addHelper(list, addPiece(structureTemplateManager, lastPiece, new class_2338(-1, 4, -1), "third_floor_2", blockRotation, false));
				lastPiece = addHelper(list, addPiece(structureTemplateManager, lastPiece, new class_2338(-1, 8, -1), "third_roof", blockRotation, true));
				recursiveChildren(structureTemplateManager, TOWER_GENERATOR, genDepth, lastPiece, null, list, random);
			}
			return true;
		}
	};

	/**
	 * One bridge slot per side of a narrow tower: a rotation relative to the tower's own, and an
	 * offset from the chosen tower piece.
	 */
	private static final List<Pair<class_2470, class_2338>> TOWER_BRIDGES = List.of(
		Pair.of(class_2470.field_11467, new class_2338(1, -1, 0)),
		Pair.of(class_2470.field_11463, new class_2338(6, -1, 1)),
		Pair.of(class_2470.field_11465, new class_2338(0, -1, 5)),
		Pair.of(class_2470.field_11464, new class_2338(5, -1, 6))
	);

	/**
	 * Builds a tower on startPiece, then either bridges with a top, a fat tower, or just a top.
	 */
	private final SectionGenerator TOWER_GENERATOR = new SectionGenerator() {
		public void init() {}

		public boolean generate(
			class_3485 structureTemplateManager, int genDepth, class_3342.class_3343 startPiece, class_2338 blockPos, List<class_3443> list, class_5819 random
		) {
			class_2470 blockRotation = startPiece.method_41626().method_15113();
			// The base sits 3 or 4 blocks in on each of x and z, chosen independently.
			class_3342.class_3343 lastPiece = addHelper(
				list,
				addPiece(structureTemplateManager, startPiece, new class_2338(3 + random.method_43048(2), -3, 3 + random.method_43048(2)), "tower_base", blockRotation, true)
			);
			lastPiece = addHelper(list, addPiece(structureTemplateManager, lastPiece, new class_2338(0, 7, 0), "tower_piece", blockRotation, true));
			float h = height(startPiece);
			float d = depth(genDepth);

			boolean firstTower = !firstTowerDone;
			firstTowerDone = true;

			// A fat tower also needs FAT_TOWER_HEADROOM below heightLimitY above the start piece.
			boolean fatTower = random.method_43057() < shape.fatTowerChance.at(h, d) && fitsFatTower(startPiece);
			// The first-placed tower skips its keep-growing roll, so the city
			// always branches out from its first tower.
			boolean keepGrowing = firstTower || random.method_43057() < shape.keepGrowingChance.at(h, d);
			// Fat towers never get bridges here, and any tower that keeps growing always does.
			boolean hasBridges = !fatTower && (keepGrowing || random.method_43057() < shape.towerBridgeChance.at(h, d));
			class_3342.class_3343 bridgePiece = hasBridges ? lastPiece : null;
			// Gives 1 to round(towerSegments) extra pieces; for example 3.4 rounds to 3, so 1 to
			// 3, and anything below 0.5 gives exactly 1.
			int towerHeight = 1 + random.method_43048(Math.max(1, Math.round(shape.towerSegments.at(h, d))));

			for (int i = 0; i < towerHeight; ++i) {
				lastPiece = addHelper(list, addPiece(structureTemplateManager, lastPiece, new class_2338(0, 4, 0), "tower_piece", blockRotation, true));
				// Each successful roll moves the bridge level up, so the last success wins; the
				// final segment is never chosen.
				if (hasBridges && i < towerHeight - 1 && random.method_43057() < shape.climbChance.at(h, d)) {
					bridgePiece = lastPiece;
				}
			}

			if (bridgePiece != null) {
				// Bridges run before tower_top is appended, so nested bridge batches never see the
				// top.
				addBridges(structureTemplateManager, genDepth, bridgePiece, TOWER_BRIDGES, blockRotation, keepGrowing, list, random);
				addHelper(list, addPiece(structureTemplateManager, lastPiece, new class_2338(-1, 4, -1), "tower_top", blockRotation, true));
			} else {
				if (fatTower) {
					// The fat tower's result decides this whole tower batch; if it is rejected,
					// the tower goes too.
					return recursiveChildren(structureTemplateManager, FAT_TOWER_GENERATOR, genDepth, lastPiece, null, list, random);
				}

				addHelper(list, addPiece(structureTemplateManager, lastPiece, new class_2338(-1, 4, -1), "tower_top", blockRotation, true));
			}

			return true;
		}
	};

	/**
	 * Builds a bridge out along local -Z from startPiece, ending in a ship or a house tower, then
	 * closes it with a bridge_end.
	 */
	private final SectionGenerator TOWER_BRIDGE_GENERATOR = new SectionGenerator() {
		public void init() {}

		public boolean generate(
			class_3485 structureTemplateManager, int genDepth,
			class_3342.class_3343 startPiece, class_2338 blockPos, List<class_3443> list, class_5819 random
		) {
			class_2470 blockRotation = startPiece.method_41626().method_15113();

			float h = height(startPiece);
			float d = depth(genDepth);
			float stairsChance = shape.stairsChance.at(h, d);
			// Both lengths are rounded and ordered, so the nextInt bound stays at least 1; for
			// example min 2.4 and max 5.6 give 2 to 6 segments.
			int minLength = Math.max(1, Math.round(shape.bridgeLengthMin.at(h, d)));
			int maxLength = Math.max(minLength, Math.round(shape.bridgeLengthMax.at(h, d)));
			int bridgeLength = minLength + random.method_43048(maxLength - minLength + 1);
			
			class_3342.class_3343 lastPiece = addHelper(list, addBridgePiece(structureTemplateManager, startPiece, new class_2338(0, 0, -4), "bridge_piece", blockRotation));
			lastPiece.method_41620(-1);

			// Rise carried into the next segment's offset: 4 after any stairs, 0 after a flat
			// piece.
			int nextY = 0;

			for (int i = 0; i < bridgeLength; ++i) {
				if (random.method_43057() >= stairsChance) {
					lastPiece = addHelper(list, addBridgePiece(structureTemplateManager, lastPiece, new class_2338(0, nextY, -4), "bridge_piece", blockRotation));
					nextY = 0;
				} else {
					// Steep stairs advance 4 blocks and gentle stairs 8; both raise the following
					// piece by 4.
					if (random.method_43056()) {
						lastPiece = addHelper(list, addBridgePiece(structureTemplateManager, lastPiece, new class_2338(0, nextY, -4), "bridge_steep_stairs", blockRotation));
					} else {
						lastPiece = addHelper(list, addBridgePiece(structureTemplateManager, lastPiece, new class_2338(0, nextY, -8), "bridge_gentle_stairs", blockRotation));
					}

					nextY = 4;
				}
			}

			// The ship chance grows with depth. For example, with MAX_DEPTH 8 and genDepth 3 it is
			// 1 in nextInt(7), about 14%. At MAX_DEPTH it is 1 in 2.
			if (ships < ModConfigs.MAX_SHIPS
				&& random.method_43048(Math.max(1, ModConfigs.MAX_DEPTH + 2 - genDepth)) == 0
			) {
				// The ship lands 1 to 8 blocks to one side and 61 to 70 blocks further along,
				// level with the last rise.
				addHelper(
					list,
					addShip(
						structureTemplateManager,
						lastPiece,
						new class_2338(-8 + random.method_43048(8), nextY, -70 + random.method_43048(10)),
						blockRotation
					)
				);
				++ships;
			} else {
				// No ship at the tip: remember this bridge so a ship can be
				// backfilled if the city ends up without one, then build a house tower here.
				shipSpots.add(Pair.of(lastPiece, nextY));
				// The house is one depth deeper, and a rejected house rejects this whole bridge.
				if (!recursiveChildren(structureTemplateManager, HOUSE_TOWER_GENERATOR, genDepth + 1, lastPiece, new class_2338(-3, nextY + 1, -11), list, random))
					return false;
			}

			// The end piece is turned by field_11464 relative to the bridge and appended after the
			// tip's ship or house, so their checks never saw it.
			lastPiece = addHelper(list, addBridgePiece(structureTemplateManager, lastPiece, new class_2338(4, nextY, 0), "bridge_end", blockRotation.method_10501(class_2470.field_11464)));
			lastPiece.method_41620(-1);
			return true;
		}
	};

	/**
	 * Bridge slots for the four sides of a fat tower floor, with offsets spaced for its larger
	 * footprint.
	 */
	private static final List<Pair<class_2470, class_2338>> FAT_TOWER_BRIDGES = List.of(
		Pair.of(class_2470.field_11467, new class_2338(4, -1, 0)),
		Pair.of(class_2470.field_11463, new class_2338(12, -1, 4)),
		Pair.of(class_2470.field_11465, new class_2338(0, -1, 8)),
		Pair.of(class_2470.field_11464, new class_2338(8, -1, 12))
	);

	/**
	 * Builds a fat tower whose middle floors may each carry bridges.
	 */
	private final SectionGenerator FAT_TOWER_GENERATOR = new SectionGenerator() {
		public void init() {}

		public boolean generate(
			class_3485 structureTemplateManager, int genDepth, class_3342.class_3343 startPiece, class_2338 blockPos, List<class_3443> list, class_5819 random
		) {
			class_2470 blockRotation = startPiece.method_41626().method_15113();
			float h = height(startPiece);
			float d = depth(genDepth);
			class_3342.class_3343 lastPiece = addHelper(list, addPiece(structureTemplateManager, startPiece, new class_2338(-3, 4, -3), "fat_tower_base", blockRotation, true));
			lastPiece = addHelper(list, addPiece(structureTemplateManager, lastPiece, new class_2338(0, 4, 0), "fat_tower_middle", blockRotation, true));

			// Inside centerZone the tower is always treated as near the centre; beyond it, one
			// keep-growing roll decides.
			boolean nearCenter = d <= shape.centerZone || random.method_43057() < shape.keepGrowingChance.at(h, d);
			int maxFloors = Math.round(shape.fatFloors.at(h, d));
			float floorChance = shape.fatFloorChance.at(h, d);
			// The loop stops at the first failed roll or at maxFloors. For example, with maxFloors
			// 3, floorChance 0.5 and nearCenter true, one floor is certain, a second comes with
			// chance 0.5 and a third with 0.25.
			for (int i = 0; i < maxFloors && (nearCenter && i == 0 || random.method_43057() < floorChance); ++i) {
				lastPiece = addHelper(list, addPiece(structureTemplateManager, lastPiece, new class_2338(0, 8, 0), "fat_tower_middle", blockRotation, true));
				// Bridges go on each added floor, and nearCenter forces at least one bridge per
				// floor.
				addBridges(structureTemplateManager, genDepth, lastPiece, FAT_TOWER_BRIDGES, blockRotation, nearCenter, list, random);
			}

			addHelper(list, addPiece(structureTemplateManager, lastPiece, new class_2338(-2, 8, -2), "fat_tower_top", blockRotation, true));
			return true;
		}
	};

	/**
	 * Picks the sides of `from` that get bridges, then builds each chosen bridge as a nested
	 * batch, in shuffled order.
	 */
	private void addBridges(
		class_3485 manager, int genDepth, class_3342.class_3343 from,
		List<Pair<class_2470, class_2338>> slots, class_2470 rotation,
		boolean atLeastOne, List<class_3443> pieces, class_5819 random
	) {
		float h = height(from);
		float d = depth(genDepth);
		float chance = shape.bridgeChance.at(h, d);
		float bias = shape.inwardBias.at(h, d);

		List<class_3342.class_3343> bridges = new ArrayList<>();
		for (var slot : shuffled(slots, random)) {
			// A candidate is built for every side, so bridgePieces also tags starts that are never
			// used.
			class_3342.class_3343 bridgeStart = addBridgePiece(manager, from, slot.getSecond(), "bridge_end", rotation.method_10501(slot.getFirst()));
			// For example, with chance 0.5 and bias 0.6, a side pointing straight out gets 0.5 ×
			// 0.4 = 0.2 and one pointing straight in gets 0.5 × 1.6 = 0.8.
			float slotChance = Math.clamp(chance * (1f - bias * outwardness(bridgeStart)), 0f, 1f);
			// Outward-pointing sides are less likely to be bridged; when a bridge is
			// required, the first shuffled side is always taken.
			if (atLeastOne && bridges.isEmpty() || random.method_43057() < slotChance) bridges.add(bridgeStart);
		}

		for (int b = 0; b < bridges.size(); b++) {
			// The start piece joins the caller's batch before its bridge is tried, so it stays
			// even if the bridge fails.
			class_3342.class_3343 bridgeStart = addHelper(pieces, bridges.get(b));
			// Inside centerZone, earlier bridges are pushed deeper. With a penalty of 1 and three
			// bridges, the penalties are 1, 1 and 0; outside centerZone every penalty is 0.
			int penalty = d <= shape.centerZone
				? Math.min(ModConfigs.EARLY_BRANCH_DEPTH_PENALTY, bridges.size() - 1 - b)
				: 0;
			boolean built = recursiveChildren(manager, TOWER_BRIDGE_GENERATOR, genDepth + penalty, bridgeStart, null, pieces, random);
			// A bridge that fails during the base pass is saved as a growth point
			// so growFromBase can retry it.
			if (!built && basePass) growthPoints.add(Pair.of(bridgeStart, genDepth + penalty));
		}
	}

	/**
	 * Builds two floors and a roof on a base floor and appends them only if all three fit; on
	 * false nothing is appended and the caller adds a plain roof.
	 */
	private boolean addLootFloors(
			class_3485 structureTemplateManager,
			class_3342.class_3343 baseFloor,
			class_2470 blockRotation,
			List<class_3443> list
	) {
		class_3342.class_3343 second = addPiece(structureTemplateManager, baseFloor, new class_2338(-1, 0, -1), "second_floor_2", blockRotation, false);
		class_3342.class_3343 third = addPiece(structureTemplateManager, second, new class_2338(-1, 4, -1), "third_floor_2", blockRotation, false);
		class_3342.class_3343 roof = addPiece(structureTemplateManager, third, new class_2338(-1, 8, -1), "third_roof", blockRotation, true);

		for (class_3342.class_3343 floor : List.of(second, third, roof)) {
			// Each piece is checked against heightLimitY, maxY and the committed city only; the
			// house's own batch is tested later in recursiveChildren.
			if (floor.method_14935().method_35419() > heightLimitY() || floor.method_14935().method_35419() > maxY || class_3443.method_38702(cityPieces, floor.method_14935()) != null) {
				return false;
			}
		}

		addHelper(list, second);
		addHelper(list, third);
		addHelper(list, roof);
		return true;
	}

	/** How directly a bridge points away from the city center, in [-1, 1]. */
	private float outwardness(class_3342.class_3343 bridgeStart) {
		// Exit direction in world space: local -Z turned by the piece's rotation.
		class_2338 exit = new class_2338(0, 0, -1).method_10070(bridgeStart.method_41626().method_15113());
		class_2338 exitCenter = bridgeStart.method_14935().method_22874();
		double dx = exitCenter.method_10263() - this.origin.method_10263();
		double dz = exitCenter.method_10260() - this.origin.method_10260();
		double length = Math.sqrt(dx * dx + dz * dz);
		// Near the core there is no meaningful direction, so stay neutral.
		if (length < 8.0) return 0f;
		// For example, exit (0, -1) at dx 0, dz -20 gives (0 + 20) / 20 = 1, fully outward.
		return (float) ((exit.method_10263() * dx + exit.method_10260() * dz) / length);
	}

	/** Relative height of a piece's top, between the city origin (0) and maxY (1). */
	private float height(class_3443 piece) {
		// For example, origin Y 60, maxY 160 and a top at 110 give 0.5; the max(1, …) avoids
		// division by zero when maxY is not above the origin.
		return Math.clamp((float) (piece.method_14935().method_35419() - this.origin.method_10264()) / Math.max(1, this.maxY - this.origin.method_10264()), 0f, 1f);
	}

	/** Generation depth scaled to [0, 1] against the configured maximum depth. */
	private static float depth(int genDepth) {
		// genDepth 1 maps to 0 and MAX_DEPTH to 1; for example, with MAX_DEPTH 8, genDepth 4 gives
		// 3/7, about 0.43.
		return Math.clamp((float) (genDepth - 1) / Math.max(1, ModConfigs.MAX_DEPTH - 1), 0f, 1f);
	}

	private boolean fitsFatTower(class_3443 parent) {
		return parent.method_14935().method_35419() + ModConfigs.FAT_TOWER_HEADROOM <= heightLimitY();
	}

	private int heightLimitY() {
		// For example, origin Y 60, maxY 160 and heightLimit 0.75 give 135.
		return this.origin.method_10264() + Math.round((this.maxY - this.origin.method_10264()) * this.shape.heightLimit);
	}

	/** The allowed height during the base pass; the height limit is always the
	 * higher bound, so baseHeight can never push geometry past it. */
	private int baseLimitY() {
		return this.origin.method_10264() + Math.round((this.maxY - this.origin.method_10264()) * Math.min(this.shape.heightLimit, this.shape.baseHeight));
	}

	/** Retry the saved growth points once the base pass is over. */
	private void growFromBase(class_3485 structureTemplateManager, class_5819 random) {
		// Cleared first, so houses grown from here on are no longer held below baseLimitY and
		// failed bridges are no longer saved.
		this.basePass = false;
		// Only points whose bridge start was actually kept in the city can grow.
		Set<class_3443> placed = Collections.newSetFromMap(new IdentityHashMap<>());
		placed.addAll(this.cityPieces);
		// The shuffle comes before the sort, and List.sort is stable, so points at equal distance
		// are tried in random order.
		List<Pair<class_3342.class_3343, Integer>> points = shuffled(this.growthPoints, random);
		points.removeIf(point -> !placed.contains(point.getFirst()));
		// Nearest points first, until the shape's number of trunks has grown.
		points.sort(Comparator.comparingDouble(point -> horizontalDistance(point.getFirst())));
		int grown = 0;
		for (var point : points) {
			if (grown >= this.shape.growthTrunks) break;
			// Each retry uses its saved depth and commits straight into cityPieces; only
			// successful retries count toward growthTrunks.
			if (recursiveChildren(structureTemplateManager, TOWER_BRIDGE_GENERATOR, point.getSecond(), point.getFirst(), null, this.cityPieces, random)) {
				grown++;
			}
		}
	}

	private double horizontalDistance(class_3443 piece) {
		class_2338 center = piece.method_14935().method_22874();
		return Math.sqrt(Math.pow(center.method_10263() - this.origin.method_10263(), 2) + Math.pow(center.method_10260() - this.origin.method_10260(), 2));
	}

	/** Fisher-Yates over a defensive copy, so the shared pool is never mutated. */
	private static <T> List<T> shuffled(List<T> list, class_5819 random) {
		// The copy is shuffled by swapping each index with a random index at or below it.
		List<T> shuffled = new ArrayList<>(list);
		for (int i = shuffled.size() - 1; i > 0; --i) {
			Collections.swap(shuffled, i, random.method_43048(i + 1));
		}
		return shuffled;
	}

	/**
	 * Creates an unlisted child at the parent's position, then moves it so relPos in the parent's
	 * frame lines up with the child; callers list it through addHelper.
	 */
	private static class_3342.class_3343 addPiece(
			class_3485 structureTemplateManager,
			class_3342.class_3343 parent,
			class_2338 relPos,
			String pieceId,
			class_2470 rotation,
			boolean overwrite
	) {
		class_3342.class_3343 child = new class_3342.class_3343(structureTemplateManager, pieceId, parent.method_41625(), rotation, overwrite);
		// Move the child so it connects to the parent at relPos
		class_2338 childPlacedPos = parent.method_41624().method_15180(parent.method_41626(), relPos, child.method_41626(), class_2338.field_10980);
		child.method_14922(childPlacedPos.method_10263(), childPlacedPos.method_10264(), childPlacedPos.method_10260());
		return child;
	}

	/**
	 * Tags the piece as a bridge, which exempts it from the minimum radius in inSilhouette.
	 */
	private class_3342.class_3343 addBridgePiece(
		class_3485 structureTemplateManager, class_3342.class_3343 parent, class_2338 pos, String pieceId, class_2470 orientation
	) {
		class_3342.class_3343 piece = addPiece(structureTemplateManager, parent, pos, pieceId, orientation, true);
		this.bridgePieces.add(piece);
		return piece;
	}

	/**
	 * Tags the piece as a ship, which exempts it from all silhouette bounds.
	 */
	private class_3342.class_3343 addShip(class_3485 structureTemplateManager, class_3342.class_3343 parent, class_2338 pos, class_2470 orientation) {
		class_3342.class_3343 piece = addPiece(structureTemplateManager, parent, pos, "ship", orientation, true);
		this.shipPieces.add(piece);
		return piece;
	}
	
	/**
	 * Draws a weighted shape with the same random source, then builds the city.
	 */
	public static void startHouseTower(
			class_3485 structureTemplateManager,
			class_2338 origin,
			class_2470 blockRotation,
			List<class_3443> pieces,
			class_5819 random, int maxY
	) {
	
		startHouseTower(structureTemplateManager, origin, blockRotation, pieces, random, maxY, pickShape(random));
	}

	private static CityShape pickShape(class_5819 random) {
		int total = ModConfigs.shapeWeightTotal();
		// A positive weight total gives a roll in [0, total); otherwise -1 is passed on.
		return ModConfigs.pickShape(total > 0 ? random.method_43048(total) : -1);
	}

	/**
	 * Builds one city into pieces: a fixed house at origin, a tower from its roof, an optional
	 * growth pass, then the ship safety net.
	 */
	public static void startHouseTower(
			class_3485 structureTemplateManager,
			class_2338 origin,
			class_2470 blockRotation,
			List<class_3443> pieces,
			class_5819 random,
			int maxY,
			CityShape shape
	) {

		BiggerEndCityGenerator generator = new BiggerEndCityGenerator(origin, maxY, shape);
		// Must be set before any recursion, since every collision test and nested-batch check
		// reads it.
		generator.cityPieces = pieces;

		generator.FAT_TOWER_GENERATOR.init();
		generator.HOUSE_TOWER_GENERATOR.init();
		generator.TOWER_BRIDGE_GENERATOR.init();
		generator.TOWER_GENERATOR.init();

		// The starting house goes straight into pieces, so it skips the collision, range and
		// silhouette tests.
		class_3342.class_3343 lastPiece = generator.addHelper(pieces, new class_3342.class_3343(structureTemplateManager, "base_floor", origin, blockRotation, true));
		lastPiece = generator.addHelper(pieces, addPiece(structureTemplateManager, lastPiece, new class_2338(-1, 0, -1), "second_floor_1", blockRotation, false));
		lastPiece = generator.addHelper(pieces, addPiece(structureTemplateManager, lastPiece, new class_2338(-1, 4, -1), "third_floor_1", blockRotation, false));
		lastPiece = generator.addHelper(pieces, addPiece(structureTemplateManager, lastPiece, new class_2338(-1, 8, -1), "third_roof", blockRotation, true));

		// Two passes when the shape has a base height: the base pass keeps houses
		// below baseLimitY and saves bridges that failed, then growFromBase
		// retries those without the base limit.
		generator.basePass = shape.baseHeight > 0f;
		// The first tower starts at depth 1 and always keeps growing, so the city always tries to
		// branch.
		generator.recursiveChildren(structureTemplateManager, generator.TOWER_GENERATOR, 1, lastPiece, null, pieces, random);
		if (generator.basePass) {
			generator.growFromBase(structureTemplateManager, random);
		}
		// Runs last, so it sees every committed piece and ship.
		generator.guaranteeShip(structureTemplateManager, random);

		if (generator.attempts >= MAX_ATTEMPTS)
			BigEndCitiesMod.LOGGER.warn("End city at {} hit the generation attempt limit; consider lowering MaximumDepth", origin);
	}

	/**
	 * Appends and counts in one step; attempts therefore measures all pieces built, kept or not.
	 */
	private class_3342.class_3343 addHelper(List<class_3443> list, class_3342.class_3343 piece) {
		list.add(piece);
		attempts++;
		return piece;
	}

	/**
	 * Runs one generator into a fresh batch and commits that batch to list only if every piece
	 * passes. A false result always means nothing was added to list.
	 */
	private boolean recursiveChildren(
			class_3485 structureTemplateManager,
			SectionGenerator generator,
			int genDepth,
			class_3342.class_3343 startPiece,
			class_2338 blockPos,
			List<class_3443> list,
			class_5819 random
	) {
		// Prevent runaway calls
		if (genDepth > ModConfigs.MAX_DEPTH) return false;
		// Hard caps on city size and total work
		if (attempts - discarded >= ModConfigs.MAX_PIECES || attempts >= MAX_ATTEMPTS) return false;
		// A parent that does not fit the silhouette tests has no children either
		if (!inRange(startPiece.method_14935()) || !inSilhouette(startPiece, genDepth)) return false;

		// Nested generators append to this batch, so deeper batches are checked against it and,
		// through cityPieces, against the committed city.
		List<class_3443> childPieces = new ArrayList<>();
		if (generator.generate(structureTemplateManager, genDepth, startPiece, blockPos, childPieces, random)) {
			boolean collision = false;
			// The whole batch shares one random tag.
			int childTag = random.method_43054();

			for (class_3443 newPiece : childPieces) {
				// An overlap is tolerated only when the overlapped piece's method_14923 matches
				// the start piece's.
				newPiece.method_41620(childTag);
				// Only pieces outside this batch are compared: first the parent list, then the
				// committed city when nested.
				class_3443 collisionPiece = class_3443.method_38702(list, newPiece.method_14935());
				if (collisionPiece != null && collisionPiece.method_14923() != startPiece.method_14923()) {
					collision = true;
					break;
				}
				if (list != this.cityPieces) {
					collisionPiece = class_3443.method_38702(this.cityPieces, newPiece.method_14935());
					if (collisionPiece != null && collisionPiece.method_14923() != startPiece.method_14923()) {
						collision = true;
						break;
					}
				}

				// Stay inside the city radius, below maxY and within the silhouette
				if (!inRange(newPiece.method_14935()) || newPiece.method_14935().method_35419() > this.maxY || !inSilhouette(newPiece, genDepth)) {
					collision = true;
					break;
				}
			}

			if (!collision) {
				list.addAll(childPieces);
				return true;
			} else {
				// Discarded pieces are still counted in attempts, so the MAX_PIECES check uses
				// attempts minus discarded.
				discarded += childPieces.size();
				return false;
			}
		} else {
			// A generator that returns false may already have appended pieces; they are dropped
			// and counted as discarded.
			discarded += childPieces.size();
			return false;
		}
	}

	/** Whether the box stays within MAX_RADIUS_CHUNKS chunks of the origin's chunk. */
	private boolean inRange(class_3341 box) {
		// Both corners of the box are compared in chunk coordinates, so a box may reach into the
		// edge chunk but not past it.
		int radius = ModConfigs.MAX_RADIUS_CHUNKS;
		int originX = class_4076.method_18675(this.origin.method_10263());
		int originZ = class_4076.method_18675(this.origin.method_10260());
		return class_4076.method_18675(box.method_35415()) >= originX - radius
			&& class_4076.method_18675(box.method_35418()) <= originX + radius
			&& class_4076.method_18675(box.method_35417()) >= originZ - radius
			&& class_4076.method_18675(box.method_35420()) <= originZ + radius;
	}

	/** Whether a piece fits the city shape's height and radius bounds. */
	private boolean inSilhouette(class_3443 piece, int genDepth) {
		// Ships are exempt from the shape bounds
		if (this.shipPieces.contains(piece)) return true;

		class_3341 box = piece.method_14935();
		// No non-ship piece may rise above heightLimitY.
		if (box.method_35419() > heightLimitY()) return false;
		// During the base pass, houses must start below the base limit.
		if (this.basePass && this.housePieces.contains(piece) && box.method_35416() > baseLimitY()) return false;

		float h = height(piece);
		// The radius fractions from the shape scale against MAX_RADIUS_CHUNKS × 16 blocks.
		float radius = ModConfigs.MAX_RADIUS_CHUNKS * 16f;

		class_2338 center = box.method_22874();
		double distance = Math.sqrt(Math.pow(center.method_10263() - this.origin.method_10263(), 2) + Math.pow(center.method_10260() - this.origin.method_10260(), 2));
		// Both radius curves are sampled at depth 0, so radius limits vary with height only; for
		// example, maxRadius 0.5 with 8 chunks allows 64 blocks.
		if (distance > this.shape.maxRadius.at(h, 0f) * radius) return false;
		// The minimum radius does not apply at the first depth or to bridges.
		return genDepth <= 1 || this.bridgePieces.contains(piece) || distance >= this.shape.minRadius.at(h, 0f) * radius;
	}

	/** Safety net - If no ship was placed, add one at a random saved bridge tip
	 * where it fits. */
	private void guaranteeShip(class_3485 structureTemplateManager, class_5819 random) {
		if (!ModConfigs.GuaranteeShip || ModConfigs.MAX_SHIPS <= 0 || this.cityPieces.stream().anyMatch(this.shipPieces::contains) || this.cityPieces.isEmpty()) return;
		// Only tips that were kept in the city are candidates.
		Set<class_3443> placed = Collections.newSetFromMap(new IdentityHashMap<>());
		placed.addAll(this.cityPieces);
		List<class_3342.class_3343> fits = new ArrayList<>();
		for (var spot : this.shipSpots) {
			if (!placed.contains(spot.getFirst())) continue;
			class_3342.class_3343 tip = spot.getFirst();
			// A candidate is built at each kept tip with the same offset ranges as the bridge
			// generator; rejected candidates stay tagged in shipPieces.
			class_3342.class_3343 ship = addShip(
				structureTemplateManager,
				tip,
				new class_2338(-8 + random.method_43048(8), spot.getSecond(), -70 + random.method_43048(10)),
				tip.method_41626().method_15113()
			);
			// Ships skip the silhouette but must still stay in chunk range and below maxY.
			if (!inRange(ship.method_14935()) || ship.method_14935().method_35419() > this.maxY) continue;
			if (class_3443.method_38702(this.cityPieces, ship.method_14935()) == null) fits.add(ship);
		}
		if (!fits.isEmpty()) {
			// One fitting candidate is chosen uniformly and added directly, without addHelper, so
			// attempts is unchanged.
			this.cityPieces.add(fits.get(random.method_43048(fits.size())));
			this.ships++;
		}
	}
}
