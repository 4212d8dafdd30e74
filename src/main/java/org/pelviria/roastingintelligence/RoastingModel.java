/*
 * Holds the state of one roast while it is recorded: a curve per supplied channel, the start,
 * turning point and end dates with their offsets, event times taken from comments, and the lots
 * chosen for the roast. Samples enter through put into each channel's root curve model, and the
 * converting, relative and rate-of-rise wrappers read from that root. Duration, development time
 * and the cropped curves and comments all follow from the effective start and end dates.
 */
package org.pelviria.roastingintelligence;

import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.util.model.Unit;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Commentable;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotTransaction;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.MeasurementModel;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.model.impl.AbstractCommentable;
import org.pelviria.roastingintelligence.model.impl.ConverterCurveModel;
import org.pelviria.roastingintelligence.model.impl.MovingAverageCurveModel;
import org.pelviria.roastingintelligence.model.impl.RelativeCurveModel;
import org.pelviria.roastingintelligence.model.impl.RorCurveModel;
import org.pelviria.roastingintelligence.model.impl.ScalingCurveModel;
import org.pelviria.roastingintelligence.model.impl.StandardCurveModel;
import org.pelviria.roastingintelligence.util.DateUtil;
import org.pelviria.roastingintelligence.util.MathUtil;

public class RoastingModel extends AbstractCommentable implements MeasurementModel, Commentable {

    private final Preferences _preferences;
    private final Data _data;
    private final Roast _roast;
    private Scheduled _scheduled;

    /**
     * Volatile so that a write by one thread is seen by readers on another without locking;
     * _initialDate is only assigned in the constructor.
     */
    private volatile Date _initialDate = null;
    private volatile Date _startDate = null;
    private volatile Date _turningPoint = null;
    private volatile Date _endDate = null;
    /**
     * Millisecond shifts that the effective-date getters add to _startDate and _endDate; zero
     * means no shift.
     */
    private volatile long _startOffset;
    private volatile long _endOffset;
    /**
     * Maps firstCrack, secondCrack and colorChange to the time of a matching comment; only
     * adjustEventTimes writes it.
     */
    private volatile Map<String, Long> _eventTimes = new HashMap<>();
    /**
     * Latest sample time: seeded with the initial date's milliseconds and overwritten by each put;
     * getDuration measures against it while no end date is set.
     */
    private volatile long _time;

    private final Map<String, Channel> _channels;
    private final Map<String, CurveModel> _curves;
    private final Map<String, CurveModel> _riseRateModels = new HashMap<>();
    /**
     * Lots with their weights, in insertion order, which is the order createTransactions emits.
     */
    private final Map<Lot, Measure> _selectedLots;

    public RoastingModel(final Preferences preferences, final Data data, final Collection<Channel> channels) {
        super();
        _preferences = preferences;
        _data = data;
        _roast = new Roast();
        _channels = new LinkedHashMap<>();
        _curves = new HashMap<>();
        // Seeding _time from the initial date lets getDuration yield a value before the first
        // sample arrives.
        _initialDate = DateUtil.newDateTruncated(3);
        _time = _initialDate.getTime();
        for (final Channel c : channels) {
            final MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp.retrieveSingleton(c.getSourceFactory());
            final Unit unit = sourceFactory.getUnit(c.getName());
            final Unit displayUnit = _preferences.getUnit(unit);

            _channels.put(c.getName(), c);
            // A converter is layered over the raw root model only when the display unit differs or
            // the offset is nonzero; the relative wrapper on top is what getCurveModel returns. A
            // channel with a duplicate name replaces the earlier one in both maps.
            CurveModel model = new StandardCurveModel(c.getName(), new Date(0), unit);
            if (!unit.equals(displayUnit) || c.getOffset() != 0) {
                model = new ConverterCurveModel(model, displayUnit, c.getOffset());
            }
            final CurveModel relativeModel = new RelativeCurveModel(this, model);
            _curves.put(c.getName(), relativeModel);
        }
        _selectedLots = new LinkedHashMap<>();
    }

    public Preferences getPreferences() {
        return _preferences;
    }

    public Data getData() {
        return _data;
    }

    public Roast getRoast() {
        return _roast;
    }

    public Scheduled getScheduled() {
        return _scheduled;
    }

    public void setScheduled(Scheduled scheduled) {
        _scheduled = scheduled;
    }

    public Date getInitialDate() {
        return _initialDate;
    }

    @Override
    public Date getStartDate() {
        return _startDate;
    }

    public void setStartDate(final Date startDate) {
        _startDate = startDate;
    }

    public void resetStartDate() {
        setStartDate(_initialDate);
    }

    public Date getTurningPoint() {
        return _turningPoint;
    }

    public void setTurningPoint(final Date turningPoint) {
        _turningPoint = turningPoint;
    }

    public Date getEndDate() {
        return _endDate;
    }

    public void setEndDate(final Date endDate) {
        _endDate = endDate;
    }

    public long getStartOffset() {
        return _startOffset;
    }

    public void setStartOffset(long startOffset) {
        _startOffset = startOffset;
    }

    public long getEndOffset() {
        return _endOffset;
    }

    public void setEndOffset(long endOffset) {
        _endOffset = endOffset;
    }

    /**
     * Tries the start shifted by its offset, then the bare start, then the initial date, so it
     * never returns null. Example: start 1000000 with offset 15000 gives 1015000 ms.
     */
    public Date getEffectiveStartDate() {
        if (_startDate != null && _startOffset != 0) {
            return new Date(_startDate.getTime() + _startOffset);
        }
        if (_startDate != null) {
            return _startDate;
        }
        return _initialDate;
    }

    /**
     * Unlike the start there is no fallback: this stays null until an end date is set.
     */
    public Date getEffectiveEndDate() {
        if (_endDate != null && _endOffset != 0) {
            return new Date(_endDate.getTime() + _endOffset);
        }
        return _endDate;
    }

    /**
     * Gets the date which is equal to the effective start date plus the longest possible duration of all curves.
     * 
     * @return the 'current' end date
     */
    public Date getCurrentEndDate() {
        // Starting from zero means empty curves give the effective start itself. Example: curves
        // whose last keys are 300000 and 305000 give the effective start plus 305000 ms.
        Long maxKey = 0L;
        for (final CurveModel curve : getCurves().values()) {
            if (!curve.getValues().isEmpty() && curve.getValues().lastKey().compareTo(maxKey) > 0) {
                maxKey = curve.getValues().lastKey();
            }
        }
        return new Date(getEffectiveStartDate().getTime() + maxKey);
    }

    public long getEffectiveTime(long time) {
        return time - _startOffset;
    }

    /**
     * With an end date this is the fixed span from start to end; while recording it is _time minus
     * the effective start.
     */
    @Override
    public Long getDuration() {
        final Date startDate = getEffectiveStartDate();
        if (startDate != null) {
            final Date endDate = getEffectiveEndDate();
            if (endDate != null) {
                return endDate.getTime() - startDate.getTime();
            } else {
                return _time - startDate.getTime();
            }
        }
        return null;
    }

    /**
     * The first-crack time is shifted by startOffset before it is subtracted. Example: first crack
     * 500000, offset 20000, duration 600000 gives 600000 - 480000 = 120000. Null with no first
     * crack, a non-positive duration, or a duration not past first crack.
     */
    public Long calcDevelopmentTime(final long duration, final long startOffset) {
        final Long eventTime = _eventTimes.get("firstCrack");
        if (eventTime != null && duration > 0) {
            final long firstCrackTime = eventTime - startOffset;
            if (duration > firstCrackTime) {
                return duration - firstCrackTime;
            }
        }
        return null;
    }

    public Long getDevelopmentTime() {
        return calcDevelopmentTime(getDuration(), _startOffset);
    }

    /**
     * Rounded half-to-even to one decimal. Example: 120000 of 600000 ms gives 20.0 percent.
     */
    public Measure calcDevelopmentTimeRatio(final long duration, final long developmentTime) {
        final double ratio = 100d / duration  * developmentTime;
        return new Measure(MathUtil.roundHalfToEven(ratio, 1), Unit.PERCENT);
    }

    public Measure getDevelopmentTimeRatio() {
        final Long developmentTime = getDevelopmentTime();
        if (developmentTime != null) {
            return calcDevelopmentTimeRatio(getDuration(), developmentTime);
        }
        return null;
    }

    /**
     * The +1 makes the upper bound inclusive. Example: offset 5000 and duration 60000 select
     * comment keys 5000 through 65000.
     */
    public Collection<RoastingComment> getCroppedComments() {
        return _comments.subMap(getStartOffset(), getStartOffset() + getDuration() + 1).values();
    }

    public RoastingComment getComment(final Long time) {
        return _comments.get(time);
    }

    @Override
    public RoastingComment addComment(final RoastingComment comment) {
        final RoastingComment replacedComment = super.addComment(comment);
        adjustEventTimes(comment);
        return replacedComment;
    }

    @Override
    public void removeComment(final RoastingComment comment) {
        super.removeComment(comment);
        adjustEventTimes(comment);
    }

    /**
     * An event time beyond the current duration reads as null, so events after a cropped end are
     * hidden.
     */
    public Long getEventTime(final String event) {
        final Long eventTime = _eventTimes.get(event);
        return (eventTime != null && eventTime <= getDuration()) ? eventTime : null;
    }

    /**
     * Only the three tracked events cause a recompute. The comment map is scanned in its own order
     * and the first comment with the same event sets the time; when none is left after a removal,
     * the event is dropped.
     */
    private void adjustEventTimes(final RoastingComment changedComment) {
        if (!("firstCrack".equals(changedComment.getEvent())
                || "secondCrack".equals(changedComment.getEvent())
                || "colorChange".equals(changedComment.getEvent()))) {
            return;
        }
        for (final RoastingComment comment : _comments.values()) {
            if (changedComment.getEvent().equals(comment.getEvent())) {
                _eventTimes.put(changedComment.getEvent(), comment.getTime());
                return;
            }
        }
        _eventTimes.remove(changedComment.getEvent());
    }

    public Map<String, ? extends CurveModel> getCurves() {
        return _curves;
    }

    @Override
    protected CurveModel getPrimaryCurve() {
        // Null when no channel is named beanTemperature.
        return _curves.get("beanTemperature");
    }

    @Override
    public Collection<Channel> getChannels() {
        return _channels.values();
    }

    @Override
    public Channel getChannel(final String channelName) {
        return _channels.get(channelName);
    }

    @Override
    public CurveModel getCurveModel(final Channel channel) {
        return _curves.get(channel.getName());
    }

    /**
     * Null for channels without rate of rise. Otherwise the chain is built once per channel name:
     * rate of rise with the preferred smoothing, then scaling, then a moving average with
     * parameter 4. Because of the cache, later preference changes do not reach an existing chain.
     */
    @Override
    public CurveModel getRorModel(final Channel channel) {
        if (!channel.isRorEnabled()) {
            return null;
        }
        if (_riseRateModels.containsKey(channel.getName())) {
            return _riseRateModels.get(channel.getName());
        }
        final CurveModel curveModel = getCurveModel(channel);
        CurveModel rorModel = new RorCurveModel(curveModel, _preferences.getRorSmoothing());
        rorModel = new ScalingCurveModel(rorModel, _preferences.getRor());
        rorModel = new MovingAverageCurveModel(rorModel, 4);
        _riseRateModels.put(channel.getName(), rorModel);
        return rorModel;
    }

    public Curve getCroppedCurve(final Channel channel) {
        // Starts again from the root model and converts with the current display unit and channel
        // offset, so the copy is in the same unit as the live curve.
        CurveModel model = getCurveModel(channel).getRootModel();
        final Unit displayUnit = _preferences.getUnit(model.getUnit());
        if (!model.getUnit().equals(displayUnit) || channel.getOffset() != 0) {
            model = new ConverterCurveModel(model, displayUnit, channel.getOffset());
        }

        final SortedMap<Long, Double> values = model.getValues();
        final Curve curve = new Curve(model.getUnit());

        // An end date must be set. headMap(lastKey + 1) keeps the end key itself in the copied
        // range.
        final Long firstKey = getEffectiveStartDate().getTime();
        final Long lastKey = getEffectiveEndDate().getTime();
        curve.putAll(values.tailMap(firstKey).headMap(lastKey + 1));

        // A missing boundary is filled from the nearest sample outside the range. Example: samples
        // at 1000, 2000 and 3000 cropped to 1500..2500 yield 1500 with the value at 1000, then
        // 2000, then 2500 with the value at 3000.
        if (!curve.containsKey(firstKey)) {
            final SortedMap<Long, Double> headMap = values.headMap(firstKey);
            if (!headMap.isEmpty()) {
                curve.put(firstKey, model.getValue(headMap.lastKey()));
            }
        }
        if (!curve.containsKey(lastKey)) {
            final SortedMap<Long, Double> tailMap = values.tailMap(lastKey);
            if (!tailMap.isEmpty()) {
                curve.put(lastKey, model.getValue(tailMap.firstKey()));
            }
        }
        return curve;
    }

    /**
     * The last two keys are read before the insert, so they name the points before the new one.
     * The new time is taken relative to the root model's zero point and also stored in _time.
     */
    @Override
    public void put(final Channel channel, final Date date, final Double value) {
        final CurveModel curveModel = getCurveModel(channel).getRootModel();
        final Long lastKey = curveModel.getValues().isEmpty() ? null : curveModel.getValues().lastKey();
        Long secondLastKey = null;
        if (lastKey != null) {
            final SortedMap<Long, Double> headMap = curveModel.getValues().headMap(lastKey);
            if (!headMap.isEmpty()) {
                secondLastKey = headMap.lastKey();
            }
        }
        final long time = date.getTime() - curveModel.getZeroPoint().getTime();
        curveModel.getValues().put(time, value);
        _time = time;
        curveModel.fireCurveChanged(time);

        //nur uppen wenn channel nicht celsius ist oder in der config gesettzt wird!
        if ((!Unit.CELSIUS.isCompatible(curveModel.getUnit()) || channel.isControlChannel())
        && lastKey != null && secondLastKey != null // mindestens zwei
        && value.equals(curveModel.getValues().get(lastKey)) && value.equals(curveModel.getValues().get(secondLastKey)) // gleicher wert
        && curveModel.getValues().remove(lastKey) != null) {
            // For non-Celsius or control channels, a value equal to both preceding points makes
            // the middle one redundant. Example: 10 at 1000, 10 at 2000 and a new 10 at 3000 leave
            // only 1000 and 3000.
            curveModel.fireCurveChanged(lastKey);
        }
    }

    /**
     * Read-only view over the live selection, so later additions show through it.
     */
    public Map<Lot, Measure> getSelectedLots() {
        return Collections.unmodifiableMap(_selectedLots);
    }

    /**
     * Adding the same lot again replaces its weight and keeps its first position.
     */
    public void addSelectedLot(final Lot lot, final Measure weight) {
        if (lot == null) {
            throw new IllegalArgumentException("lot must not be null!");
        }
        if (weight == null) {
            throw new IllegalArgumentException("weight must not be null!");
        }
        _selectedLots.put(lot, weight);
    }

    public Collection<LotTransaction> createTransactions() {
        final Set<LotTransaction> transactions = new LinkedHashSet<>();
        for (final Map.Entry<Lot, Measure> entry : _selectedLots.entrySet()) {
            transactions.add(new LotTransaction(entry.getKey().getId(), entry.getValue()));
        }
        return transactions;
    }

    public Machine getMachine() {
        return _data.getMachines().get(_roast.getMachine());
    }

    @Override
    public Roast getCurrentReference() {
        return _data.getReferences().get(_roast.getProfile());
    }

    /**
     * Null when the machine has no capacity; otherwise only the amount is returned, in the
     * preferred weight unit.
     */
    public Double getMaxStartWeight() {
        if (getMachine().getCapacity() != null) {
            return getMachine().getCapacity().toUnit(_preferences.getWeightUnit()).getAmount();
        }
        return null;
    }

}
