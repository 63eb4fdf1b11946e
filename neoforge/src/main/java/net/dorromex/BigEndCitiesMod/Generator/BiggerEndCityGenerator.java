/*
 * Grows a larger End city from a central house tower as a tree of template pieces. Each tower,
 * bridge or house is built as a batch that is kept only if none of its pieces overlaps other
 * pieces, leaves the chunk radius, rises above maxY or falls outside the shape's silhouette. The
 * section generators call one another through recursiveChildren: towers spawn bridges, each bridge
 * ends in a ship or a house, a house may carry a further tower, and fat towers grow bridges on
 * their extra floors. Chances come from the CityShape curves, read at a piece's normalized height
 * and generation depth. One instance per city holds the counters and piece sets these calls share;
 * after the first pass, deferred bridges may regrow from the base and one ship may be forced in.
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
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.structures.EndCityPieces;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Instances are created only by startHouseTower, one per city, and the fields below are the state
 * every section generator shares during that city's build.
 */
public class BiggerEndCityGenerator {
	/**
	 * Cap on addHelper calls per city, counting pieces from rejected batches too; once it is
	 * reached, recursiveChildren refuses every further batch and startHouseTower logs a warning.
	 */
	private static final int MAX_ATTEMPTS = 50_000;
	/**
	 * Chance that a house rolled with no upper floors tries addLootFloors before falling back to a
	 * plain roof.
	 */
	private static final float LOOT_ROOM_CHANCE = 0.6f;

	private final BlockPos origin;
	/**
	 * No piece's box may rise above this Y; together with the origin's Y it spans the 0..1 scale
	 * used by height, heightLimitY and baseLimitY.
	 */
	private final int maxY;
	private final CityShape shape;
	/**
	 * The city's live list, the same list startHouseTower was given; nested batches are also
	 * checked against it, because their own list holds only the enclosing batch.
	 */
	private List<StructurePiece> cityPieces;
	/**
	 * Incremented by addHelper for each piece built, whether or not its batch is kept.
	 */
	private int attempts;
	/**
	 * Built pieces dropped with a rejected batch. Attempts less these count the city so far,
	 * including pieces still waiting in nested batches.
	 */
	private int discarded;
	/**
	 * Raised by TOWER_BRIDGE_GENERATOR and guaranteeShip; while it is under ModConfigs.MAX_SHIPS,
	 * bridges may roll for a ship end.
	 */
	private int ships;
	/**
	 * Set by the first TOWER_GENERATOR run even if that tower's batch is later rejected, so at
	 * most one tower ever gets the forced growth.
	 */
	private boolean firstTowerDone;
	/**
	 * True during the first pass when the shape has a base height: failed bridges go into
	 * growthPoints and house bases are held under baseLimitY. growFromBase clears it.
	 */
	private boolean basePass;
	/**
	 * Bridge_end stubs whose bridge failed during the base pass, each stored with the generation
	 * depth that bridge was tried at.
	 */
	private final List<Pair<EndCityPieces.EndCityPiece, Integer>> growthPoints = new ArrayList<>();
	/** Bridge ends that carried a house instead of a ship; candidates for the guaranteed ship. */
	private final List<Pair<EndCityPieces.EndCityPiece, Integer>> shipSpots = new ArrayList<>();
	/**
	 * Pieces built by addBridgePiece, including bridge_end candidates that addBridges leaves
	 * unchosen; inSilhouette lets them lie inside the minimum radius. These identity sets test
	 * membership by reference.
	 */
	private final Set<StructurePiece> bridgePieces = Collections.newSetFromMap(new IdentityHashMap<>());
	/**
	 * Ships built by addShip, including unused candidates from guaranteeShip; inSilhouette passes
	 * them without any height or radius test.
	 */
	private final Set<StructurePiece> shipPieces = Collections.newSetFromMap(new IdentityHashMap<>());
	/** Base floors of the house towers. */
	private final Set<StructurePiece> housePieces = Collections.newSetFromMap(new IdentityHashMap<>());

	/**
	 * cityPieces stays null here until startHouseTower sets it.
	 */
	private BiggerEndCityGenerator(BlockPos origin, int maxY, CityShape shape) {
		this.origin = origin;
		this.maxY = maxY;
		this.shape = shape;
	}

	/**
	 * A section adds its pieces to the given list and returns false to have its batch rejected;
	 * pos is read only by HOUSE_TOWER_GENERATOR, and every other caller passes null.
	 */
	private interface SectionGenerator {
		void init();

		boolean generate(StructureTemplateManager structureTemplateManager, int genDepth, EndCityPieces.EndCityPiece startPiece, BlockPos pos, List<StructurePiece> pieces, RandomSource random);
	}

	/**
	 * Builds a house on a bridge end at pos: a base floor, then either a roof (or, by chance, a
	 * stack of loot floors) or one or two upper floors whose roof grows a new tower at the same
	 * genDepth.
	 */
	private final SectionGenerator HOUSE_TOWER_GENERATOR = new SectionGenerator() {
		@Override
		public void init() {}

		@Override
		public boolean generate(StructureTemplateManager structureTemplateManager, int genDepth, EndCityPieces.EndCityPiece startPiece, BlockPos pos, List<StructurePiece> pieces, RandomSource random) {
			if (genDepth > ModConfigs.MAX_DEPTH) {
				return false;
			} else {
				Rotation rotation = startPiece.placeSettings().getRotation();
				EndCityPieces.EndCityPiece baseFloor = addHelper(pieces, addPiece(structureTemplateManager, startPiece, pos, "base_floor", rotation, true));
				// Registered so that inSilhouette can keep house bases under baseLimitY during the
				// base pass.
				housePieces.add(baseFloor);
				EndCityPieces.EndCityPiece lastPiece = baseFloor;

				float h = height(startPiece);
				float d = depth(genDepth);
				// Example: with houseEndChance 0.3 and houseTallChance 0.5 a house gets 0 upper
				// floors 30% of the time, 2 floors 35% and 1 floor 35%; the second roll is drawn
				// only when the first misses.
				int numFloors = random.nextFloat() < shape.houseEndChance.at(h, d) ? 0 : (random.nextFloat() < shape.houseTallChance.at(h, d) ? 2 : 1);
				if (numFloors == 0) {
					// The house ends here only when the loot floors fit; otherwise it falls
					// through to the plain base_roof.
					if (ModConfigs.MoreLootRooms && random.nextFloat() < LOOT_ROOM_CHANCE
							&& addLootFloors(structureTemplateManager, baseFloor, rotation, pieces)) {
						return true;
					}
					addHelper(pieces, addPiece(structureTemplateManager, baseFloor, new BlockPos(-1, 4, -1), "base_roof", rotation, true));
				} else if (numFloors == 1) {
					lastPiece = addHelper(pieces, addPiece(structureTemplateManager, lastPiece, new BlockPos(-1, 0, -1), "second_floor_2", rotation, false));
					lastPiece = addHelper(pieces, addPiece(structureTemplateManager, lastPiece, new BlockPos(-1, 8, -1), "second_roof", rotation, false));
					// The tower's result is ignored, so if that tower is rejected the house still
					// stands with its roof.
					recursiveChildren(structureTemplateManager, TOWER_GENERATOR, genDepth, lastPiece, null, pieces, random);
				} else if (numFloors == 2) {
					lastPiece = addHelper(pieces, addPiece(structureTemplateManager, lastPiece, new BlockPos(-1, 0, -1), "second_floor_2", rotation, false));
					lastPiece = addHelper(pieces, addPiece(structureTemplateManager, lastPiece, new BlockPos(-1, 4, -1), "third_floor_2", rotation, false));
					lastPiece = addHelper(pieces, addPiece(structureTemplateManager, lastPiece, new BlockPos(-1, 8, -1), "third_roof", rotation, true));
					recursiveChildren(structureTemplateManager, TOWER_GENERATOR, genDepth, lastPiece, null, pieces, random);
				}

				return true;
			}
		}
	};

	/**
	 * Four bridge slots on a tower_piece with distinct rotations; each pairs the rotation added to
	 * the tower's own with the bridge_end's offset in the tower piece's frame.
	 */
	private static final List<Pair<Rotation, BlockPos>> TOWER_BRIDGES = List.of(
			Pair.of(Rotation.NONE, new BlockPos(1, -1, 0)),
			Pair.of(Rotation.CLOCKWISE_90, new BlockPos(6, -1, 1)),
			Pair.of(Rotation.COUNTERCLOCKWISE_90, new BlockPos(0, -1, 5)),
			Pair.of(Rotation.CLOCKWISE_180, new BlockPos(5, -1, 6))
	);

	/**
	 * Builds a tower on a house roof: a tower_base shifted by 0 or 1 on X and Z, one tower_piece
	 * plus towerHeight more, and then bridges with a top, a fat tower, or a top alone.
	 */
	private final SectionGenerator TOWER_GENERATOR = new SectionGenerator() {
		@Override
		public void init() {}

		@Override
		public boolean generate(StructureTemplateManager structureTemplateManager, int genDepth, EndCityPieces.EndCityPiece startPiece, BlockPos pos, List<StructurePiece> pieces, RandomSource random) {
			Rotation rotation = startPiece.placeSettings().getRotation();
			EndCityPieces.EndCityPiece lastPiece = addHelper(pieces, addPiece(structureTemplateManager, startPiece, new BlockPos(3 + random.nextInt(2), -3, 3 + random.nextInt(2)), "tower_base", rotation, true));
			lastPiece = addHelper(pieces, addPiece(structureTemplateManager, lastPiece, new BlockPos(0, 7, 0), "tower_piece", rotation, true));

			float h = height(startPiece);
			float d = depth(genDepth);

			// The first tower always keeps growing.
			boolean firstTower = !firstTowerDone;
			firstTowerDone = true;

			// A fat tower needs headroom below the height limit.
			boolean fatTower = random.nextFloat() < shape.fatTowerChance.at(h, d)
					&& fitsFatTower(startPiece);
			// The first tower skips the keep-growing roll, and the short-circuit operators draw
			// each roll only when it is needed; reordering these lines changes which random number
			// every later roll receives.
			boolean keepGrowing = firstTower || random.nextFloat() < shape.keepGrowingChance.at(h, d);
			// Fat towers and bridges exclude each other, since a fat tower grows its own bridges
			// on its floors.
			boolean hasBridges = !fatTower
					&& (keepGrowing || random.nextFloat() < shape.towerBridgeChance.at(h, d));
			// With bridges, bridgePiece starts at the second tower piece and may climb to any segment
			// but the last, so the top segment never carries bridges.
			EndCityPieces.EndCityPiece bridgePiece = hasBridges ? lastPiece : null;
			// Example: towerSegments 3.4 rounds to 3, giving 1 to 3 extra segments; a value under
			// 0.5 rounds to 0 and is held at 1, so nextInt gets a positive bound and the tower
			// gets exactly 1.
			int towerHeight = 1 + random.nextInt(Math.max(1, Math.round(shape.towerSegments.at(h, d))));
			for (int i = 0; i < towerHeight; ++i) {
				lastPiece = addHelper(pieces, addPiece(structureTemplateManager, lastPiece, new BlockPos(0, 4, 0), "tower_piece", rotation, true));
				// Each segment except the top one gets one climb roll, so with climbChance 1 the
				// bridges hang from the second-highest segment; with towerHeight 1 they stay on
				// the first tower_piece.
				if (hasBridges && i < towerHeight - 1 && random.nextFloat() < shape.climbChance.at(h, d)) {
					bridgePiece = lastPiece;
				}
			}

			// With keepGrowing at least one bridge is forced, and the tower_top is added after the
			// bridges.
			if (bridgePiece != null) {
				addBridges(structureTemplateManager, genDepth, bridgePiece, TOWER_BRIDGES, rotation, keepGrowing, pieces, random);
				addHelper(pieces, addPiece(structureTemplateManager, lastPiece, new BlockPos(-1, 4, -1), "tower_top", rotation, true));
			} else {
				if (fatTower) {
					// The fat tower takes the place of a tower_top on the last segment, and if it
					// is rejected this whole tower is rejected too.
					return recursiveChildren(structureTemplateManager, FAT_TOWER_GENERATOR, genDepth, lastPiece, null, pieces, random);
				}

				addHelper(pieces, addPiece(structureTemplateManager, lastPiece, new BlockPos(-1, 4, -1), "tower_top", rotation, true));
			}

			return true;
		}
	};

	/**
	 * Builds a bridge from a bridge_end: a run of flat or stair segments, then a ship or a house
	 * at the far end, and a bridge_end turned 180 degrees on the last segment.
	 */
	private final SectionGenerator TOWER_BRIDGE_GENERATOR = new SectionGenerator() {
		@Override
		public void init() {}

		@Override
		public boolean generate(StructureTemplateManager structureTemplateManager, int genDepth, EndCityPieces.EndCityPiece startPiece, BlockPos pos, List<StructurePiece> pieces, RandomSource random) {
			Rotation rotation = startPiece.placeSettings().getRotation();
			float h = height(startPiece);
			float d = depth(genDepth);
			float stairsChance = shape.stairsChance.at(h, d);
			int minLength = Math.max(1, Math.round(shape.bridgeLengthMin.at(h, d)));
			int maxLength = Math.max(minLength, Math.round(shape.bridgeLengthMax.at(h, d)));
			// Example: bridgeLengthMin 2.4 and bridgeLengthMax 1.3 round to 2 and 1, the max is
			// raised to 2, and the bridge gets exactly 2 segments after the first; with 2 and 5 it
			// gets 2 to 5.
			int bridgeLength = minLength + random.nextInt(maxLength - minLength + 1);
			EndCityPieces.EndCityPiece lastPiece = addHelper(pieces, addBridgePiece(structureTemplateManager, startPiece, new BlockPos(0, 0, -4), "bridge_piece", rotation));
			lastPiece.setGenDepth(-1);

			// A stair segment ends 4 blocks higher, so the piece after it is offset up by 4, while
			// a flat segment resets the offset to 0; the ship, house and closing bridge_end use
			// the last value.
			int nextY = 0;
			for (int i = 0; i < bridgeLength; ++i) {
				if (random.nextFloat() < stairsChance) {
					if (random.nextBoolean()) {
						lastPiece = addHelper(pieces, addBridgePiece(structureTemplateManager, lastPiece, new BlockPos(0, nextY, -4), "bridge_steep_stairs", rotation));
					} else {
						lastPiece = addHelper(pieces, addBridgePiece(structureTemplateManager, lastPiece, new BlockPos(0, nextY, -8), "bridge_gentle_stairs", rotation));
					}

					nextY = 4;
				} else {
					lastPiece = addHelper(pieces, addBridgePiece(structureTemplateManager, lastPiece, new BlockPos(0, nextY, -4), "bridge_piece", rotation));
					nextY = 0;
				}
			}

			// While under MaximumShips a bridge may end in a ship, more likely the
			// deeper it is; otherwise it carries a house tower.
			boolean endsInShip = ships < ModConfigs.MAX_SHIPS
					&& random.nextInt(Math.max(1, ModConfigs.MAX_DEPTH + 2 - genDepth)) == 0;
			if (endsInShip) {
				// The ship is offset -8 to -1 on X and -70 to -61 on Z in the last segment's
				// frame.
				addHelper(pieces, addShip(structureTemplateManager, lastPiece, new BlockPos(-8 + random.nextInt(8), nextY, -70 + random.nextInt(10)), rotation));
				ships++;
			} else {
				// The spot is recorded before the house is tried, so it stays listed even if this
				// batch is rejected; guaranteeShip skips spots that were never placed.
				shipSpots.add(Pair.of(lastPiece, nextY));
				// The house is one level deeper, and if it is rejected the whole bridge is
				// rejected with it.
				if (!recursiveChildren(structureTemplateManager, HOUSE_TOWER_GENERATOR, genDepth + 1, lastPiece, new BlockPos(-3, nextY + 1, -11), pieces, random)) {
					return false;
				}
			}

			lastPiece = addHelper(pieces, addBridgePiece(structureTemplateManager, lastPiece, new BlockPos(4, nextY, 0), "bridge_end", rotation.getRotated(Rotation.CLOCKWISE_180)));
			// As at the start, recursiveChildren replaces this -1 with the batch tag.
			lastPiece.setGenDepth(-1);
			return true;
		}
	};

	// The fat tower: a base, one middle floor, up to fatFloors more middle floors
	// rolled by fatFloorChance, each with bridges on its faces, and a top.
	private static final List<Pair<Rotation, BlockPos>> FAT_TOWER_BRIDGES = List.of(
			Pair.of(Rotation.NONE, new BlockPos(4, -1, 0)),
			Pair.of(Rotation.CLOCKWISE_90, new BlockPos(12, -1, 4)),
			Pair.of(Rotation.COUNTERCLOCKWISE_90, new BlockPos(0, -1, 8)),
			Pair.of(Rotation.CLOCKWISE_180, new BlockPos(8, -1, 12))
	);

	/**
	 * Builds a fat tower on a tower's last segment: a base, a middle floor, a run of extra middle
	 * floors each with bridges, and a top.
	 */
	private final SectionGenerator FAT_TOWER_GENERATOR = new SectionGenerator() {
		@Override
		public void init() {}

		@Override
		public boolean generate(StructureTemplateManager structureTemplateManager, int genDepth, EndCityPieces.EndCityPiece startPiece, BlockPos pos, List<StructurePiece> pieces, RandomSource random) {
			Rotation rotation = startPiece.placeSettings().getRotation();
			float h = height(startPiece);
			float d = depth(genDepth);
			EndCityPieces.EndCityPiece lastPiece = addHelper(pieces, addPiece(structureTemplateManager, startPiece, new BlockPos(-3, 4, -3), "fat_tower_base", rotation, true));
			lastPiece = addHelper(pieces, addPiece(structureTemplateManager, lastPiece, new BlockPos(0, 4, 0), "fat_tower_middle", rotation, true));

			// Near the center (or on a keep-growing roll) the first extra floor is
			// always added and its bridges grow at least one.
			boolean nearCenter = d <= shape.centerZone
					|| random.nextFloat() < shape.keepGrowingChance.at(h, d);
			// Example: fatFloors 2.6 rounds to 3 and floorChance is 0.5; near the center the first
			// extra floor comes without a roll and the next two each need one, the run stopping at
			// the first miss. A fatFloors value under 0.5 gives no extra floors and so no bridges.
			int maxFloors = Math.round(shape.fatFloors.at(h, d));
			float floorChance = shape.fatFloorChance.at(h, d);
			for (int i = 0; i < maxFloors && (nearCenter && i == 0 || random.nextFloat() < floorChance); ++i) {
				lastPiece = addHelper(pieces, addPiece(structureTemplateManager, lastPiece, new BlockPos(0, 8, 0), "fat_tower_middle", rotation, true));
				// Only the extra floors carry bridges; the base and the first middle floor carry
				// none.
				addBridges(structureTemplateManager, genDepth, lastPiece, FAT_TOWER_BRIDGES, rotation, nearCenter, pieces, random);
			}

			addHelper(pieces, addPiece(structureTemplateManager, lastPiece, new BlockPos(-2, 8, -2), "fat_tower_top", rotation, true));
			return true;
		}
	};

	/**
	 * Rolls each slot (in shuffled order) for a bridge, less likely the more it
	 * faces away from the origin, then grows a bridge from every chosen slot. With
	 * atLeastOne the first slot is always taken.
	 */
	private void addBridges(StructureTemplateManager structureTemplateManager, int genDepth, EndCityPieces.EndCityPiece from,
							List<Pair<Rotation, BlockPos>> slots, Rotation rotation, boolean atLeastOne,
							List<StructurePiece> pieces, RandomSource random) {
		float h = height(from);
		float d = depth(genDepth);
		float chance = shape.bridgeChance.at(h, d);
		float bias = shape.inwardBias.at(h, d);
		List<EndCityPieces.EndCityPiece> bridges = new ArrayList<>();
		// Each candidate is built before its roll so that outwardness can read its placement;
		// unchosen candidates are never added to the list.
		for (Pair<Rotation, BlockPos> slot : shuffled(slots, random)) {
			EndCityPieces.EndCityPiece bridgeStart = addBridgePiece(structureTemplateManager, from, slot.getSecond(),
					"bridge_end", rotation.getRotated(slot.getFirst()));
			// Example: chance 0.5 with inwardBias 0.6 gives 0.2 for a slot facing straight out
			// (outwardness 1) and 0.8 for one facing straight in (-1); a bias above 1 can push the
			// product below 0, which the clamp turns into 0.
			float slotChance = Math.clamp(chance * (1.0f - bias * outwardness(bridgeStart)), 0.0f, 1.0f);
			// With atLeastOne, the first slot in shuffled order is taken without drawing a roll,
			// and later slots still roll.
			if ((atLeastOne && bridges.isEmpty()) || random.nextFloat() < slotChance) {
				bridges.add(bridgeStart);
			}
		}

		for (int b = 0; b < bridges.size(); ++b) {
			// Only chosen stubs are added, and a stub stays in the batch even when its bridge
			// fails.
			EndCityPieces.EndCityPiece bridgeStart = addHelper(pieces, bridges.get(b));
			// Near the center, all but the last bridge start deeper.
			int penalty = d <= shape.centerZone
					? Math.min(ModConfigs.EARLY_BRANCH_DEPTH_PENALTY, bridges.size() - 1 - b)
					: 0;
			// Example: three chosen bridges near the center with EARLY_BRANCH_DEPTH_PENALTY 2 are
			// tried at genDepth plus 2, plus 1 and plus 0; a deeper start reads the shape curves
			// further along and reaches MAX_DEPTH sooner.
			boolean built = recursiveChildren(structureTemplateManager, TOWER_BRIDGE_GENERATOR,
					genDepth + penalty, bridgeStart, null, pieces, random);
			// A deferred point keeps the penalized depth, which growFromBase reuses.
			if (!built && basePass) {
				// Defer it to the growth from the base.
				growthPoints.add(Pair.of(bridgeStart, genDepth + penalty));
			}
		}
	}

	/** Adds second and third floors with a roof on a base floor when all of them fit the height limits and collide with nothing. */
	private boolean addLootFloors(StructureTemplateManager structureTemplateManager, EndCityPieces.EndCityPiece baseFloor, Rotation rotation, List<StructurePiece> pieces) {
		// The pieces are built with addPiece instead of addHelper, so a failed check adds nothing
		// and leaves attempts unchanged; recursiveChildren still checks them again with the rest
		// of the batch.
		EndCityPieces.EndCityPiece second = addPiece(structureTemplateManager, baseFloor, new BlockPos(-1, 0, -1), "second_floor_2", rotation, false);
		EndCityPieces.EndCityPiece third = addPiece(structureTemplateManager, second, new BlockPos(-1, 4, -1), "third_floor_2", rotation, false);
		EndCityPieces.EndCityPiece roof = addPiece(structureTemplateManager, third, new BlockPos(-1, 8, -1), "third_roof", rotation, true);

		for (EndCityPieces.EndCityPiece piece : List.of(second, third, roof)) {
			if (piece.getBoundingBox().maxY() > heightLimitY() || piece.getBoundingBox().maxY() > maxY
					|| StructurePiece.findCollisionPiece(cityPieces, piece.getBoundingBox()) != null) {
				return false;
			}
		}

		addHelper(pieces, second);
		addHelper(pieces, third);
		addHelper(pieces, roof);
		return true;
	}

	/** +1 when the bridge faces straight away from the city origin, -1 straight toward
	 *  it, 0 alongside; 0 as well within 8 blocks of the origin. */
	private float outwardness(EndCityPieces.EndCityPiece bridgeStart) {
		// Turning (0,0,-1) by the bridge's rotation gives the horizontal way the bridge advances,
		// since each segment is offset -4 on Z in its own frame.
		BlockPos direction = new BlockPos(0, 0, -1).rotate(bridgeStart.placeSettings().getRotation());
		BlockPos center = bridgeStart.getBoundingBox().getCenter();
		double dx = center.getX() - origin.getX();
		double dz = center.getZ() - origin.getZ();
		double length = Math.sqrt(dx * dx + dz * dz);
		if (length < 8.0) {
			return 0.0f;
		}

		// Example: a bridge centered 20 blocks east of the origin (dx 20, dz 0) heading east gives
		// 20 / 20 = 1, and heading north gives 0; the direction is a unit vector, so the result
		// stays in -1..1.
		return (float) ((direction.getX() * dx + direction.getZ() * dz) / length);
	}

	/**
	 * Example: origin Y 60, maxY 200 and a piece top at 130 give 70 / 140 = 0.5; tops below the
	 * origin read 0, and max(1, …) keeps a maxY at or under the origin from dividing by zero or by
	 * a negative span.
	 */
	private float height(StructurePiece piece) {
		return Math.clamp((piece.getBoundingBox().maxY() - origin.getY()) / (float) Math.max(1, maxY - origin.getY()), 0.0f, 1.0f);
	}

	/**
	 * Example: MAX_DEPTH 9 maps genDepth 5 to 4 / 8 = 0.5.
	 */
	private static float depth(int genDepth) {
		// Depth 1 maps to 0 and MAX_DEPTH to 1; with MAX_DEPTH 1 the divisor is held at 1.
		return Math.clamp((genDepth - 1.0f) / Math.max(1, ModConfigs.MAX_DEPTH - 1), 0.0f, 1.0f);
	}

	/**
	 * The tower passes its start piece here, so the headroom is measured from the house roof the
	 * tower stands on.
	 */
	private boolean fitsFatTower(StructurePiece parent) {
		return parent.getBoundingBox().maxY() + ModConfigs.FAT_TOWER_HEADROOM <= heightLimitY();
	}

	/**
	 * Example: origin Y 60, maxY 200 and heightLimit 0.75 give 60 + round(105) = 165.
	 */
	private int heightLimitY() {
		return origin.getY() + Math.round((maxY - origin.getY()) * shape.heightLimit);
	}

	/**
	 * Uses the lower of heightLimit and baseHeight, so this limit never rises above heightLimitY;
	 * baseHeight 0.3 on a span of 140 gives 60 + 42 = 102.
	 */
	private int baseLimitY() {
		return origin.getY() + Math.round((maxY - origin.getY()) * Math.min(shape.heightLimit, shape.baseHeight));
	}

	/**
	 * Second pass: basePass is cleared first, so failures here are not deferred again and houses
	 * may start above the base limit.
	 */
	private void growFromBase(StructureTemplateManager structureTemplateManager, RandomSource random) {
		basePass = false;
		Set<StructurePiece> placed = Collections.newSetFromMap(new IdentityHashMap<>());
		placed.addAll(cityPieces);
		// Shuffling before the stable sort breaks distance ties at random.
		List<Pair<EndCityPieces.EndCityPiece, Integer>> points = shuffled(growthPoints, random);
		// Points whose stub sat in a rejected batch are dropped; the identity set avoids a linear
		// scan for each point.
		points.removeIf(point -> !placed.contains(point.getFirst()));
		// Grow from the points closest to the origin first.
		points.sort(Comparator.comparingDouble(point -> horizontalDistance(point.getFirst())));
		int grown = 0;
		for (Pair<EndCityPieces.EndCityPiece, Integer> point : points) {
			// Only successful regrowths count toward growthTrunks, and a failure moves on to the
			// next point.
			if (grown >= shape.growthTrunks) {
				break;
			}

			// Passing cityPieces itself means a regrown bridge is checked against the city and
			// added straight to it.
			if (recursiveChildren(structureTemplateManager, TOWER_BRIDGE_GENERATOR, point.getSecond(), point.getFirst(), null, cityPieces, random)) {
				grown++;
			}
		}
	}

	/**
	 * The distance in X and Z only, from the box center to the origin.
	 */
	private double horizontalDistance(StructurePiece piece) {
		BlockPos center = piece.getBoundingBox().getCenter();
		return Math.sqrt(Math.pow(center.getX() - origin.getX(), 2) + Math.pow(center.getZ() - origin.getZ(), 2));
	}

	/**
	 * A Fisher-Yates shuffle of a copy that leaves the input unchanged; each step draws one
	 * number, so a list of 0 or 1 elements draws none.
	 */
	private static <T> List<T> shuffled(List<T> list, RandomSource random) {
		List<T> copy = new ArrayList<>(list);
		for (int i = copy.size() - 1; i > 0; --i) {
			Collections.swap(copy, i, random.nextInt(i + 1));
		}
		return copy;
	}

	/**
	 * Creates the piece at startPiece's template position, then moves it by the offset pos mapped
	 * from startPiece's placement to the new piece's, so offsets hold under any rotation. Nothing
	 * is added to a list and no attempt is counted; callers hand the result to addHelper.
	 */
	private static EndCityPieces.EndCityPiece addPiece(StructureTemplateManager structureTemplateManager, EndCityPieces.EndCityPiece startPiece, BlockPos pos, String templateName, Rotation rotation, boolean overwrite) {
		EndCityPieces.EndCityPiece piece = new EndCityPieces.EndCityPiece(structureTemplateManager, templateName, startPiece.templatePosition(), rotation, overwrite);
		BlockPos startPos = startPiece.template().calculateConnectedPosition(startPiece.placeSettings(), pos, piece.placeSettings(), BlockPos.ZERO);
		piece.move(startPos.getX(), startPos.getY(), startPos.getZ());
		return piece;
	}

	/**
	 * Marks the piece for inSilhouette's minimum-radius exemption.
	 */
	private EndCityPieces.EndCityPiece addBridgePiece(StructureTemplateManager structureTemplateManager, EndCityPieces.EndCityPiece startPiece, BlockPos pos, String templateName, Rotation rotation) {
		EndCityPieces.EndCityPiece piece = addPiece(structureTemplateManager, startPiece, pos, templateName, rotation, true);
		bridgePieces.add(piece);
		return piece;
	}

	/**
	 * Marks the piece for inSilhouette's exemption and for guaranteeShip's check for a placed
	 * ship.
	 */
	private EndCityPieces.EndCityPiece addShip(StructureTemplateManager structureTemplateManager, EndCityPieces.EndCityPiece startPiece, BlockPos pos, Rotation rotation) {
		EndCityPieces.EndCityPiece piece = addPiece(structureTemplateManager, startPiece, pos, "ship", rotation, true);
		shipPieces.add(piece);
		return piece;
	}

	/**
	 * Entry point that picks the CityShape by the config weights.
	 */
	public static void startHouseTower(StructureTemplateManager structureTemplateManager, BlockPos origin, Rotation rotation, List<StructurePiece> pieces, RandomSource random, int maxY) {
		startHouseTower(structureTemplateManager, origin, rotation, pieces, random, maxY, pickShape(random));
	}

	/** Rolls a shape by the config weights; passes -1 when the weights total zero. */
	private static CityShape pickShape(RandomSource random) {
		// Example: weights that total 10 draw an index from 0 to 9.
		int total = ModConfigs.shapeWeightTotal();
		return ModConfigs.pickShape(total > 0 ? random.nextInt(total) : -1);
	}

	/**
	 * The central house is added straight into pieces with no collision or silhouette check;
	 * everything after it grows from its roof at depth 1.
	 */
	public static void startHouseTower(StructureTemplateManager structureTemplateManager, BlockPos origin, Rotation rotation, List<StructurePiece> pieces, RandomSource random, int maxY, CityShape shape) {
		BiggerEndCityGenerator generator = new BiggerEndCityGenerator(origin, maxY, shape);
		// Must be set before any recursiveChildren call, which checks collisions against it.
		generator.cityPieces = pieces;
		generator.FAT_TOWER_GENERATOR.init();
		generator.HOUSE_TOWER_GENERATOR.init();
		generator.TOWER_BRIDGE_GENERATOR.init();
		generator.TOWER_GENERATOR.init();
		EndCityPieces.EndCityPiece lastPiece = generator.addHelper(pieces, new EndCityPieces.EndCityPiece(structureTemplateManager, "base_floor", origin, rotation, true));
		lastPiece = generator.addHelper(pieces, addPiece(structureTemplateManager, lastPiece, new BlockPos(-1, 0, -1), "second_floor_1", rotation, false));
		lastPiece = generator.addHelper(pieces, addPiece(structureTemplateManager, lastPiece, new BlockPos(-1, 4, -1), "third_floor_1", rotation, false));
		lastPiece = generator.addHelper(pieces, addPiece(structureTemplateManager, lastPiece, new BlockPos(-1, 8, -1), "third_roof", rotation, true));

		// With a base height, failed bridges are deferred instead of dropped
		// and regrown from the base afterwards.
		generator.basePass = shape.baseHeight > 0.0f;
		// The result is ignored, so if the first tower is rejected the city keeps only the central
		// house.
		generator.recursiveChildren(structureTemplateManager, generator.TOWER_GENERATOR, 1, lastPiece, null, pieces, random);
		if (generator.basePass) {
			generator.growFromBase(structureTemplateManager, random);
		}
		// Runs after the regrowth so that it sees the final piece list.
		generator.guaranteeShip(structureTemplateManager, random);

		// Hitting the cap means later batches were refused, so the city may be smaller than its
		// shape allows.
		if (generator.attempts >= MAX_ATTEMPTS) {
			BigEndCitiesMod.LOGGER.warn("End city at {} hit the generation attempt limit; consider lowering MaximumDepth", origin);
		}
	}

	/**
	 * Every piece passed through here counts toward attempts, even if its batch is later rejected.
	 */
	private EndCityPieces.EndCityPiece addHelper(List<StructurePiece> pieces, EndCityPieces.EndCityPiece piece) {
		pieces.add(piece);
		this.attempts++;
		return piece;
	}

	/**
	 * Builds one section into a fresh batch and appends it to pieces only when every piece passes.
	 * Nested calls receive this batch as their pieces, so a child's kept pieces join its parent's
	 * batch and are checked and retagged again when the parent finishes.
	 */
	private boolean recursiveChildren(StructureTemplateManager structureTemplateManager, SectionGenerator sectionGen, int genDepth, EndCityPieces.EndCityPiece startPiece, BlockPos startPos, List<StructurePiece> pieces, RandomSource random) {
		// Depth past MAX_DEPTH, the piece cap, the attempt cap, the chunk radius or the silhouette
		// each stop growth and return false without touching the list.
		if (genDepth > ModConfigs.MAX_DEPTH) {
			return false;
		} else if (this.attempts - this.discarded < ModConfigs.MAX_PIECES && this.attempts < MAX_ATTEMPTS && inRange(startPiece.getBoundingBox()) && inSilhouette(startPiece, genDepth)) {
			List<StructurePiece> newPieces = new ArrayList<>();
			if (sectionGen.generate(structureTemplateManager, genDepth, startPiece, startPos, newPieces, random)) {
				boolean intersects = false;
				// Every piece in the batch, including those taken in from nested batches, gets
				// this tag as its gen depth.
				int tag = random.nextInt();

				for (StructurePiece piece : newPieces) {
					piece.setGenDepth(tag);
					StructurePiece pieceAtPos = StructurePiece.findCollisionPiece(pieces, piece.getBoundingBox());
					// Overlap is allowed only with a piece whose gen depth equals startPiece's,
					// and any other overlap rejects the whole batch.
					if (pieceAtPos != null && pieceAtPos.getGenDepth() != startPiece.getGenDepth()) {
						intersects = true;
						break;
					}

					// A nested batch's list holds only the enclosing batch, so the placed city is
					// checked too.
					if (pieces != this.cityPieces) {
						pieceAtPos = StructurePiece.findCollisionPiece(this.cityPieces, piece.getBoundingBox());
						if (pieceAtPos != null && pieceAtPos.getGenDepth() != startPiece.getGenDepth()) {
							intersects = true;
							break;
						}
					}

					// The per-piece limits are the chunk range, maxY and the silhouette at this
					// section's depth.
					if (!inRange(piece.getBoundingBox()) || piece.getBoundingBox().maxY() > maxY || !inSilhouette(piece, genDepth)) {
						intersects = true;
						break;
					}
				}

				if (!intersects) {
					pieces.addAll(newPieces);
					return true;
				}
			}

			// Reached both when generate returns false and when a piece fails a check.
			this.discarded += newPieces.size();
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Example: MAX_RADIUS_CHUNKS 4 with the origin in chunk 10 allows boxes spanning chunks 6 to
	 * 14 on that axis; blockToSectionCoord rounds down, so negative block coordinates fall into
	 * the right chunk.
	 */
	private boolean inRange(BoundingBox boundingBox) {
		int radius = ModConfigs.MAX_RADIUS_CHUNKS;
		int originChunkX = SectionPos.blockToSectionCoord(this.origin.getX());
		int originChunkZ = SectionPos.blockToSectionCoord(this.origin.getZ());
		return SectionPos.blockToSectionCoord(boundingBox.minX()) >= originChunkX - radius
				&& SectionPos.blockToSectionCoord(boundingBox.maxX()) <= originChunkX + radius
				&& SectionPos.blockToSectionCoord(boundingBox.minZ()) >= originChunkZ - radius
				&& SectionPos.blockToSectionCoord(boundingBox.maxZ()) <= originChunkZ + radius;
	}

	/**
	 * Silhouette check: the two shape radius curves say where this height level
	 * may have pieces at all. Ships always pass.
	 */
	private boolean inSilhouette(StructurePiece piece, int genDepth) {
		if (this.shipPieces.contains(piece)) {
			return true;
		}

		BoundingBox box = piece.getBoundingBox();
		if (box.maxY() > heightLimitY()) {
			return false;
		}

		// While the base pass runs, house towers may not start above the base height.
		if (this.basePass && this.housePieces.contains(piece) && box.minY() > baseLimitY()) {
			return false;
		}

		float h = height(piece);
		float radiusBlocks = ModConfigs.MAX_RADIUS_CHUNKS * 16.0f;
		BlockPos center = box.getCenter();
		double dist = Math.sqrt(Math.pow(center.getX() - origin.getX(), 2) + Math.pow(center.getZ() - origin.getZ(), 2));
		// Example: MAX_RADIUS_CHUNKS 8 gives 128 blocks, and a maxRadius of 0.5 at this height
		// allows centers up to 64 blocks out; the curves are read at depth 0, so only height
		// matters.
		if (dist > shape.maxRadius.at(h, 0.0f) * radiusBlocks) {
			return false;
		}

		// The first level and bridges may lie inside the minimum radius.
		return genDepth <= 1 || this.bridgePieces.contains(piece)
				|| dist >= shape.minRadius.at(h, 0.0f) * radiusBlocks;
	}

	/** Adds a ship at one of the recorded spots when the city has none yet and one fits in range, under maxY and without collision. */
	private void guaranteeShip(StructureTemplateManager structureTemplateManager, RandomSource random) {
		// Looks for a placed ship in cityPieces, since the ships counter also grows for ships in
		// batches that were later rejected.
		if (!ModConfigs.GuaranteeShip || ModConfigs.MAX_SHIPS <= 0 || this.cityPieces.stream().anyMatch(this.shipPieces::contains) || this.cityPieces.isEmpty()) {
			return;
		}

		List<EndCityPieces.EndCityPiece> fits = new ArrayList<>();
		for (Pair<EndCityPieces.EndCityPiece, Integer> spot : this.shipSpots) {
			// Spots left in rejected batches are skipped.
			if (!this.cityPieces.contains(spot.getFirst())) {
				continue;
			}

			// Uses the same offset ranges as TOWER_BRIDGE_GENERATOR and draws two numbers for each
			// spot, even when that spot's ship does not fit; no silhouette test is applied, in
			// line with inSilhouette's exemption for ships.
			EndCityPieces.EndCityPiece ship = addShip(structureTemplateManager, spot.getFirst(), new BlockPos(-8 + random.nextInt(8), spot.getSecond(), -70 + random.nextInt(10)), spot.getFirst().placeSettings().getRotation());
			if (inRange(ship.getBoundingBox()) && ship.getBoundingBox().maxY() <= this.maxY
					&& StructurePiece.findCollisionPiece(this.cityPieces, ship.getBoundingBox()) == null) {
				fits.add(ship);
			}
		}

		if (!fits.isEmpty()) {
			// One fitting candidate is chosen uniformly, and the rest are dropped.
			this.cityPieces.add(fits.get(random.nextInt(fits.size())));
			this.ships++;
		}
	}
}
