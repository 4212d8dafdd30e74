/*
 * Records measurements taken between roasts as one curve per active channel, keyed by channel
 * name. The constructor builds each curve in the channel's source unit and wraps it in a converter
 * when the display unit or offset differs. put writes raw values into the root curve and advances
 * the latest timestamp, which with the start date gives the duration. reset clears comments and
 * values and moves the start date forward. setStopped(true) makes put drop input until reset or
 * setStopped(false).
 */
package org.pelviria.roastingintelligence;

import com.pelviria.util.model.Unit;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.MeasurementModel;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.impl.AbstractCommentable;
import org.pelviria.roastingintelligence.model.impl.ConverterCurveModel;
import org.pelviria.roastingintelligence.model.impl.StandardCurveModel;
import org.pelviria.roastingintelligence.util.MathUtil;
import org.pelviria.roastingintelligence.util.Measures;
import org.pelviria.roastingintelligence.util.NanoTime;

public class BetweenBatchModel extends AbstractCommentable implements MeasurementModel {

    private volatile Date _startDate;

    /**
     * Newest measurement timestamp in epoch milliseconds; 0 until the first put, only moves
     * forward, and reset leaves it unchanged.
     */
    private volatile long _time;

    private volatile long _offset;

    private volatile boolean _stopped = false;

    private final Map<String, Channel> _channels = new LinkedHashMap<>();

    private final Map<String, CurveModel> _curves = new LinkedHashMap<>();

    public BetweenBatchModel(AppModel appModel, Date startDate) {
        _startDate = startDate;
        for (Channel channel : appModel.getActiveChannels()) {
            _channels.put(channel.getName(), channel);
            MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp.retrieveSingleton(channel
                    .getSourceFactory());
            // The raw unit comes from the channel's source factory singleton, and the preferences
            // map it to the unit used for display.
            Unit unit = sourceFactory.getUnit(channel.getName());
            Unit displayUnit = appModel.getPreferences().getUnit(unit);
            String betweenBatchName = Measures.curveNameForBetweenBatch(channel.getName());
            CurveModel model = new StandardCurveModel(betweenBatchName, new Date(0), unit);
            // a converter curve model is also needed if the channel has a non-zero offset
            if (!unit.equals(displayUnit) || channel.getOffset() != 0) {
                model = new ConverterCurveModel(model, displayUnit, channel.getOffset());
            }
            _curves.put(channel.getName(), model);
        }
    }

    @Override
    public Date getStartDate() {
        return _startDate;
    }

    @Override
    public Long getDuration() {
        // Span from the start date to the newest stored timestamp, e.g. start at 10,000 ms and
        // latest value at 70,000 ms gives 60,000.
        return _time - _startDate.getTime();
    }

    public long getOffset() {
        return _offset;
    }

    public void setOffset(long offset) {
        this._offset = offset;
    }

    @Override
    public Collection<Channel> getChannels() {
        return Collections.unmodifiableCollection(_channels.values());
    }

    @Override
    public Channel getChannel(String channelName) {
        return _channels.get(channelName);
    }

    @Override
    protected CurveModel getPrimaryCurve() {
        // Null when no active channel is named beanTemperature.
        return _curves.get("beanTemperature");
    }

    @Override
    public CurveModel getCurveModel(Channel channel) {
        return _curves.get(channel.getName());
    }

    @Override
    public CurveModel getRorModel(Channel channel) {
        // no RoR for between-batch curves
        return null;
    }

    @Override
    public void put(Channel channel, Date date, Double value) {
        if (isStopped()) {
            return;
        }
        // A channel that was not active at construction has no curve, so its values are ignored.
        CurveModel model = _curves.get(channel.getName());
        if (model != null) {
            // Out-of-order values are still stored, but only a newer timestamp advances _time.
            if (date.getTime() > _time) {
                // track the latest measurement time
                _time = date.getTime();
            }
            // Writes beneath any converter, so the stored value stays in the source unit, keyed by
            // epoch milliseconds.
            model.getRootModel().getValues().put(date.getTime(), value);
            // store the value first, then notify listeners of the root model
            model.getRootModel().fireCurveChanged(date.getTime());
        }
    }

    public void reset() {
        _stopped = false;
        // start at the next full second
        _startDate = new Date(MathUtil.floorLong(NanoTime.currentTimeMillis() + 1000, 1000));
        // delete comments from previous batch
        while (!_comments.isEmpty()) {
            // Always removes the first entry; the loop relies on removeComment taking it out of
            // _comments to end.
            removeComment(_comments.firstEntry().getValue());
        }
        for (CurveModel model : _curves.values()) {
            model.getRootModel().getValues().clear();
            // Listeners are told once per curve after clearing, using the overload without a
            // timestamp because the whole curve changed.
            model.getRootModel().fireCurveChanged();
        }
    }

    public boolean isStopped() {
        return _stopped;
    }

    public void setStopped(boolean stopped) {
        this._stopped = stopped;
    }

}
