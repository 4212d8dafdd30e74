/*
 * Saves one roast with FilePersister, loads it back from the file returned by saveNew and compares
 * start date, machine, weights, measures, curves with their units and comments. The roast mixes
 * units and has two comments, one that marks an event and one with free text only.
 */
package org.pelviria.roastingintelligence.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelviria.util.model.Unit;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.remote.Version;

class FilePersisterTest {

	@TempDir
	File dir;

	@Test
	void savedRoastReadsBackTheSame() throws Exception {
		File outbox = new File(dir, "outbox");
		File sent = new File(dir, "sent");
		// The persister needs both folders; here they are created by hand under the temp folder.
		outbox.mkdir();
		sent.mkdir();
		Roast roast = new Roast();
		roast.setStartDate(new Date(1700000000000L));
		roast.setEndDate(new Date(1700000720000L));
		roast.setMachine(7L);
		roast.setStartWeight(new Measure(6.0, Unit.KG));
		roast.setEndWeight(new Measure(5.1, Unit.KG));
		// Measures keep their own units, Agtron commercial and seconds, so the unit is saved with
		// each one.
		roast.getMeasures().put("roastValue", new Measure(83.0, Unit.AGTRON_COMMERCIAL));
		roast.getMeasures().put("developmentTime", new Measure(95.5, Unit.SECOND));
		// The curves use different units, Fahrenheit for the bean temperature and percent for gas
		// control, so a unit shared between curves would show up.
		Curve beanCurve = new Curve(Unit.FAHRENHEIT);
		beanCurve.put(0L, 392.5);
		beanCurve.put(1000L, 390.1);
		roast.getCurves().put("beanTemperature", beanCurve);
		Curve gasCurve = new Curve(Unit.PERCENT);
		gasCurve.put(0L, 60.0);
		roast.getCurves().put("gasControl", gasCurve);
		// One comment has only an event key and the other only text, so a null in either field has
		// to read back as null.
		roast.addComment(new RoastingComment(1000L, "firstCrack", null));
		roast.addComment(new RoastingComment(2000L, null, "smells nutty"));

		FilePersister persister = new FilePersister(new Version("1.0"), outbox, sent);
		// The file returned by saveNew is exactly what load reads.
		Roast read = persister.load(persister.saveNew(roast));

		assertEquals(roast.getStartDate(), read.getStartDate());
		assertEquals(roast.getMachine(), read.getMachine());
		assertEquals(roast.getStartWeight(), read.getStartWeight());
		assertEquals(roast.getEndWeight(), read.getEndWeight());
		assertEquals(roast.getMeasures(), read.getMeasures());
		assertEquals(roast.getCurves(), read.getCurves());
		// Each curve's unit is asserted on its own, so these lines check the units directly.
		assertEquals(Unit.FAHRENHEIT, read.getCurves().get("beanTemperature").getUnit());
		assertEquals(Unit.PERCENT, read.getCurves().get("gasControl").getUnit());
		// Both comment collections are copied into lists, so they are compared element by element
		// in order.
		assertEquals(new ArrayList<>(roast.getComments()), new ArrayList<>(read.getComments()));
	}
}
