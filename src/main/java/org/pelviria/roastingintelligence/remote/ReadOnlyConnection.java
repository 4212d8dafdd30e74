/*
 * Connection that keeps the reads of CsarConnectionImpl but turns the writes shown here into local
 * no-ops. Schedule updates report success without sending anything. Starting a roast numbers the
 * lot from a local counter, and finishing one only flags it as synced.
 */
package org.pelviria.roastingintelligence.remote;

import java.net.URI;
import java.util.concurrent.atomic.AtomicLong;

import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.Scheduled;

public class ReadOnlyConnection extends CsarConnectionImpl {

	/**
	 * Local id counter starting at 1. It is shared by startRoast calls on this instance only.
	 */
	private final AtomicLong _ids = new AtomicLong(1);
	
	public ReadOnlyConnection(final Version clientVersion, final URI baseUri) {
		super(clientVersion, baseUri);
	}

	@Override
	public void markReference(Long profileId, Long lotId) {
	}

	@Override
	public synchronized boolean updateScheduled(Scheduled scheduled) {
		return true;
	}

	@Override
	public synchronized boolean updateScheduled(Scheduled scheduled, Lot roastedLot) {
		return true;
	}

	@Override
	public synchronized Lot startRoast(Roast roast) {
		// Example: the first call gives id 1, name "Roast #1" and tag "PR-0001". The %04d pads to
		// four digits, but larger ids print in full, so 12345 gives "PR-12345".
		long id = _ids.getAndIncrement();
		Lot roastedLot = roast.getLot();
		// Mutates and returns the roast's own lot object.
		roastedLot.setId(id);
		roastedLot.setName("Roast #" + id);
		roastedLot.setWeight(roast.getEndWeight());
		roastedLot.setIdTag(String.format("PR-%04d", id));
		return roastedLot;
	}

	@Override
	public synchronized void finishRoast(Roast roast) {
		// Only sets the synced flag; nothing is sent.
		roast.setSynced(true);
	}

	@Override
	public synchronized void update(Roast roast) {
	}

	@Override
	public synchronized void updateLot(Lot lot) {
	}
}
