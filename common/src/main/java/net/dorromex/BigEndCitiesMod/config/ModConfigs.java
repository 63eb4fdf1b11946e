/*
 * Holds the generator's settings as public static fields, fills them from a key=value file, and
 * picks a city shape by a weighted roll. The static initializer reads each field's starting value
 * by reflection into DEFAULTS, so the field initializers are the defaults. load then sets every
 * field from the file and falls back to that snapshot one key at a time. The fields stay mutable,
 * so whatever the last load or a direct assignment left is what later readers see.
 */
package net.dorromex.BigEndCitiesMod.config;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.dorromex.BigEndCitiesMod.Generator.CityShape;

/**
 * The mod's settings, read from a key=value file in the game's config folder. The generators and
 * CityShape read these fields on every use, so a reload reaches the next city.
 */
public final class ModConfigs {
	public static final String FILE_NAME = "bigendcities.properties";
	private static final Logger LOGGER = LoggerFactory.getLogger(ModConfigs.class);

	/**
	 * Each initializer becomes the default that is written to a fresh file and used for any
	 * missing or bad key.
	 */
	public static int MAX_DEPTH = 12;
	public static int MAX_SHIPS = 3;
	public static int MAX_PIECES = 1500;
	public static int MAX_RADIUS_CHUNKS = 6;
	public static int MAX_FAT_TOWERS = 3;
	public static int Bridge_Length = 6;
	public static int EARLY_BRANCH_DEPTH_PENALTY = 2;
	public static int FAT_TOWER_HEADROOM = 40;

	public static float BRIDGE_CHANCE_START = 0.8f;
	public static float BRIDGE_CHANCE_END = 0.4f;
	public static float BRANCHING_BRIDGE_CHANCE_START = 0.9f;
	public static float BRANCHING_BRIDGE_CHANCE_END = 0.6f;
	public static float STAIRS_CHANCE_START = 0.3f;
	public static float STAIRS_CHANCE_END = 0.6f;
	public static float BRIDGE_CLIMB_CHANCE_START = 0.5f;
	public static float BRIDGE_CLIMB_CHANCE_END = 0.3f;
	public static float TOWER_SEGMENTS_START = 3f;
	public static float TOWER_SEGMENTS_END = 2f;
	public static float CENTER_PROGRESS = 0.25f;
	public static float ENDS_PROGRESS = 0.75f;
	public static float FAT_TOWER_CHANCE_CENTER = 0.4f;
	public static float FAT_TOWER_CHANCE_MIDDLE = 0.2f;
	public static float FAT_TOWER_CHANCE_ENDS = 0.1f;

	public static boolean MoreBranches = true;
	public static boolean MoreLootRooms = true;
	public static boolean GuaranteeShip = true;

	/** File key of each field, in file order. */
	private static final String[][] KEYS = {
			{"MaximumDepth", "MAX_DEPTH"}, {"MaximumShips", "MAX_SHIPS"}, {"MaximumPieces", "MAX_PIECES"},
			{"MaxRadiusChunks", "MAX_RADIUS_CHUNKS"}, {"MaximumFatTowers", "MAX_FAT_TOWERS"},
			{"BridgeLength", "Bridge_Length"}, {"EarlyBranchDepthPenalty", "EARLY_BRANCH_DEPTH_PENALTY"},
			{"FatTowerHeadroom", "FAT_TOWER_HEADROOM"},
			{"BridgeChanceStart", "BRIDGE_CHANCE_START"}, {"BridgeChanceEnd", "BRIDGE_CHANCE_END"},
			{"BranchingBridgeChanceStart", "BRANCHING_BRIDGE_CHANCE_START"},
			{"BranchingBridgeChanceEnd", "BRANCHING_BRIDGE_CHANCE_END"},
			{"StairsChanceStart", "STAIRS_CHANCE_START"}, {"StairsChanceEnd", "STAIRS_CHANCE_END"},
			{"BridgeClimbChanceStart", "BRIDGE_CLIMB_CHANCE_START"}, {"BridgeClimbChanceEnd", "BRIDGE_CLIMB_CHANCE_END"},
			{"TowerSegmentsStart", "TOWER_SEGMENTS_START"}, {"TowerSegmentsEnd", "TOWER_SEGMENTS_END"},
			{"CenterProgress", "CENTER_PROGRESS"}, {"EndsProgress", "ENDS_PROGRESS"},
			{"FatTowerChanceCenter", "FAT_TOWER_CHANCE_CENTER"}, {"FatTowerChanceMiddle", "FAT_TOWER_CHANCE_MIDDLE"},
			{"FatTowerChanceEnds", "FAT_TOWER_CHANCE_ENDS"},
			{"MoreBranches", "MoreBranches"}, {"MoreLootRooms", "MoreLootRooms"}, {"GuaranteeShip", "GuaranteeShip"},
	};
	/**
	 * Maps each file key to its default text: first the KEYS entries in order, then one weight key
	 * per shape. A fresh file is written in this order.
	 */
	private static final Map<String, String> DEFAULTS = new LinkedHashMap<>();
	/** Weight of each shape: the presets in their order, then custom. */
	private static final Map<String, Integer> SHAPE_WEIGHTS = new LinkedHashMap<>();

	static {
		// This block runs after the field initializers because it comes later in the class text.
		// Moved above them, it would record zeros and false as the defaults. If KEYS names a field
		// that no public field matches, field throws and the class fails to initialize.
		for (String[] key : KEYS) {
			DEFAULTS.put(key[0], String.valueOf(get(field(key[1]))));
		}
		// Every shape starts at weight 1, so all shapes are equally likely until the file says
		// otherwise.
		for (String name : CityShape.PRESETS.keySet()) {
			SHAPE_WEIGHTS.put(name, 1);
		}
		SHAPE_WEIGHTS.put("custom", 1);
		// This runs after custom is added, so it also gets a default: "tall" yields the key
		// TallWeight.
		SHAPE_WEIGHTS.keySet().forEach(name -> DEFAULTS.put(weightKey(name), "1"));
	}

	private ModConfigs() {}

	/**
	 * Reads the config file in the given folder, writing it with every default when it is missing.
	 * A missing key, or a value that does not parse, keeps its default.
	 */
	public static void load(Path configDir) {
		Path file = configDir.resolve(FILE_NAME);
		Properties values = new Properties();
		try {
			// An existing file is only read. Keys missing from it are not appended, so they take
			// their defaults with a warning on every load.
			if (Files.exists(file)) {
				try (Reader reader = Files.newBufferedReader(file)) {
					values.load(reader);
				}
			} else {
				// The header starts with '#', which Properties reads back as a comment rather than
				// a key.
				StringBuilder text = new StringBuilder("# End city generator settings\n");
				DEFAULTS.forEach((key, value) -> text.append(key).append('=').append(value).append('\n'));
				// Creates any missing parent folders, since the config folder may not exist yet.
				Files.createDirectories(configDir);
				Files.writeString(file, text);
				// Filling values from DEFAULTS sends a first run through the same parsing as a
				// file that was read, with no missing-key warnings.
				values.putAll(DEFAULTS);
			}
		} catch (IOException e) {
			// After a failure, values may be empty or only partly filled, and each key absent from
			// it takes its default below.
			LOGGER.warn("Could not read or write {}; using defaults", file, e);
		}
		// Every field is assigned on each load, so a key absent from the file resets its field to
		// the default instead of keeping an earlier value.
		for (String[] key : KEYS) {
			Field field = field(key[1]);
			set(field, read(values, key[0], field.getType()));
		}
		SHAPE_WEIGHTS.replaceAll((name, weight) -> (Integer) read(values, weightKey(name), int.class));
	}

	/**
	 * pickShape maps rolls from 0 to this sum minus one onto shapes.
	 */
	public static int shapeWeightTotal() {
		return SHAPE_WEIGHTS.values().stream().mapToInt(Integer::intValue).sum();
	}

	/** The shape whose weight range holds the roll; -1 gives the custom shape. */
	public static CityShape pickShape(int roll) {
		if (roll < 0) return CityShape.custom();
		// Subtracts each weight until the roll falls inside one. With vanilla 2, flat 0 and tall 1
		// first, roll 2 fails vanilla (2 < 2) and becomes 0, fails flat (0 < 0), then lands on
		// tall (0 < 1). A weight of zero never matches.
		for (Map.Entry<String, Integer> entry : SHAPE_WEIGHTS.entrySet()) {
			if (roll < entry.getValue()) return CityShape.byName(entry.getKey());
			roll -= entry.getValue();
		}
		// Reached when the roll is at least the total weight.
		return CityShape.custom();
	}

	private static String weightKey(String shape) {
		return Character.toUpperCase(shape.charAt(0)) + shape.substring(1) + "Weight";
	}

	/**
	 * Both a missing key and a bad value log a warning and return the parsed default, so file
	 * content never makes load fail.
	 */
	private static Object read(Properties values, String key, Class<?> type) {
		String text = values.getProperty(key);
		if (text == null) {
			LOGGER.warn("Config key {} is missing; using its default {}", key, DEFAULTS.get(key));
		} else {
			try {
				return parse(text.trim(), type);
			} catch (IllegalArgumentException e) {
				LOGGER.warn("Config key {} has a bad value '{}'; using its default {}", key, text, DEFAULTS.get(key));
			}
		}
		// Defaults are String.valueOf of the fields' own values, so they parse back without error.
		return parse(DEFAULTS.get(key), type);
	}

	private static Object parse(String text, Class<?> type) {
		// NumberFormatException is an IllegalArgumentException, so the catch in read also covers
		// bad numbers.
		if (type == int.class) return Integer.parseInt(text);
		if (type == float.class) return Float.parseFloat(text);
		// Any type other than int or float is taken as boolean. Boolean.parseBoolean turns any
		// text other than "true" into false, so this check makes "maybe" a bad value that keeps
		// its default instead of becoming false.
		if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) return Boolean.parseBoolean(text);
		throw new IllegalArgumentException("not true or false: " + text);
	}

	private static Field field(String name) {
		try {
			// getField sees only public fields, which is why the settings must stay public.
			return ModConfigs.class.getField(name);
		} catch (NoSuchFieldException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Object get(Field field) {
		try {
			return field.get(null);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void set(Field field, Object value) {
		try {
			// The boxed value from parse is unboxed into the static primitive field, so no
			// instance is needed.
			field.set(null, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
