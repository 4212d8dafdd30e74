/*
 * Collects the constants shared across the application: text encoding, date pattern, the
 * temperature changes that detect roast events, roast value units, choice lists, print label
 * slots, event names, locales, links, chart and phase colours, and the ordered source factories
 * with their grouping. Every field is static and final, and the private constructor keeps the
 * class from being instantiated, so values are read directly as Defaults fields.
 */
package org.pelviria.roastingintelligence;

import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.util.model.Unit;

import java.awt.Color;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.time.FastDateFormat;
import org.pelviria.roastingintelligence.measurement.impl.*;
import org.pelviria.roastingintelligence.measurement.impl.simulation.DeviceSimulatorSourceFactory;

public final class Defaults {

	/**
	 * Used where files are read as text, for example the alarms file that AlarmUploader reads and
	 * compares.
	 */
	public static final Charset CHARSET = StandardCharsets.UTF_8;

	/**
	 * FastDateFormat instances are thread-safe, so one shared formatter serves every thread; the
	 * pattern gives a four-digit year, then two-digit month and day.
	 */
	public static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd");

	/** Temperature changes (in Celsius) that mark the start, turning point and end of a roast. */
	public static final BigDecimal TEMPERATURE_DROP_START = new BigDecimal("-5");
	/**
	 * The sign carries the direction: negative values are drops and positive ones rises; building
	 * the BigDecimal from a string keeps the value exact.
	 */
	public static final BigDecimal TEMPERATURE_RISE_TURNINGPOINT = new BigDecimal("1");
	public static final BigDecimal TEMPERATURE_DROP_END = new BigDecimal("-3");

	/**
	 * The default roast value unit, one of the entries of ROAST_VALUES.
	 */
	public static final Unit ROAST_VALUE_UNIT = Unit.AGTRON_COMMERCIAL;
	public static final Unit[] ROAST_VALUES = { Unit.AGTRON_GOURMET, Unit.AGTRON_COMMERCIAL, Unit.COLORTRACK };

	public static final AppModel.TimerType TIMER_TYPE = AppModel.TimerType.DEVELOPMENT;

	public static final Integer[] RISE_RATES = { 5, 10, 15, 30, 60 };
	public static final Integer[] PRINT_FONT_SIZES = { 8, 9, 10, 11, 12, 14, 16 };

	/** Label slot to roast label component. */
	public static final Map<String, String> PRINT_LABEL_MAPPING = Map.of("A", "idTagName", "B.1", "date", "B.2", "machine",
		"B.3", "worker", "D.1", "profile", "D.2", "duration", "D.3", "weights", "E.1", "roastValue1", "F", "notes");

	/** Sorted for binary search. */
	public static final String[] EVENTS = { "colorChange", "end", "firstCrack", "secondCrack", "turningPoint" };
	/**
	 * A subset of EVENTS without end and turningPoint, kept in sorted order as well.
	 */
	public static final String[] EVENTS_AUTO_MARK = { "colorChange", "firstCrack", "secondCrack" };

	/**
	 * Kept apart from LOCALES, which does not contain it.
	 */
	public static final Locale LOCALE_ARABIC = new Locale("ar");
	/**
	 * Languages without a Locale constant are built from their language code.
	 */
	public static final Locale[] LOCALES = { Locale.ENGLISH, new Locale("cs"), Locale.GERMAN, new Locale("es"), Locale.FRENCH,
		Locale.ITALIAN, Locale.KOREAN, new Locale("pt"), Locale.CHINESE, Locale.TRADITIONAL_CHINESE };

	public static final String[] LINK_URLS = { "/" };
	/**
	 * Paired with LINK_URLS by index; m_ runs once, when the class is initialized.
	 */
	public static final String[] LINK_LABELS = { m_("Pelviria web platform") };

	/**
	 * Ten colours given as 24-bit RGB values without an alpha part.
	 */
	public static final Color[] COLORS = { new Color(0xd62728), new Color(0x1f77b4), new Color(0x2ca02c), new Color(0xff7f0e),
		new Color(0x9467bd), new Color(0x8c564b), new Color(0xe377c2), new Color(0x17becf), new Color(0xbcbd22), new Color(0x7f7f7f) };
	public static final Color COLOR_COMMENTS = new Color(0x555555);
	/**
	 * Colours for the drying, maillard and development phases whose lengths
	 * Roast.getModulationPhases computes.
	 */
	public static final Color COLOR_DRYING = new Color(0xfff3b0);
	public static final Color COLOR_MAILLARD = new Color(0xf4c98b);
	public static final Color COLOR_DEVELOPMENT = new Color(0xd9a37a);

	/** The selectable sources; each entry of SOURCE_FACTORY_GROUPS is the index in it where a group starts. */
	public static final Class<?>[] SOURCE_FACTORIES = {
		DemoSourceFactory.class, DeviceSimulatorSourceFactory.class,
		TemperaturePhidgetSourceFactory.class, BridgePhidgetSourceFactory.class, GenericModbusTcpSourceFactory.class,
		GenericModbusUdpSourceFactory.class, GenericModbusRtuSourceFactory.class, GenericSiemensS7SourceFactory.class,
		AtillaSourceFactory.class, BellaTWSourceFactory.class, BescaAutoSourceFactory.class, BescaManualSourceFactory.class,
		BuhlerPlcSourceFactory.class, CarmomaqNetworkSourceFactory.class, CoffedNetworkSourceFactory.class,
		CoffeetoolPlcSourceFactory.class, ColorTrackLaserSourceFactory.class, DiedrichAutoSourceFactory.class,
		DiedrichGasAirflowSourceFactory.class, FabricaRoastersSourceFactory.class, GarantiSourceFactory.class,
		GiesenPlcSourceFactory.class, ImfPlcSourceFactory.class, IpXenakisPlcSourceFactory.class, KapokSourceFactory.class,
		KirschUndMausserPlcSourceFactory.class, LillaPlcSourceFactory.class, LoringPlcSourceFactory.class,
		MillCitySourceFactory.class, NordicCoffeeSourceFactory.class, AutonicsTk4sSourceFactory.class,
		ProbatPlcSourceFactory.class, ProbatSampleRoasterSourceFactory.class, WatlowEzZoneSourceFactory.class,
		SantokerSourceFactory.class, ToperSourceFactory.class, TyphoonSourceFactory.class, VortecsProSourceFactory.class,
		YangChiaSourceFactory.class };
	/**
	 * With start indexes 0, 2 and 8 the groups are entries 0 to 1, entries 2 to 7, and entry 8 to
	 * the end of SOURCE_FACTORIES; inserting a factory before an index means raising that index
	 * and every later one.
	 */
	public static final Integer[] SOURCE_FACTORY_GROUPS = { 0, 2, 8 };

	private Defaults() {
	}
}
