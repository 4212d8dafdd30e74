/*
 * Runs DataLoader for machine 1 against a proxy connection that answers each call by its method
 * name, then checks how goals are shared out among profiles. A global goal is expected in every
 * profile's list, and a goal that names profile ids only in the lists of those profiles. The test
 * also checks that the interval from getCurvePredictionInterval reaches the preferences. Any
 * method the switch does not name gets an empty list.
 */
package org.pelviria.roastingintelligence.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.model.Goal;
import org.pelviria.roastingintelligence.model.Group;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.remote.Version;

class DataLoaderTest {

	@Test
	void profileGetsTheGlobalGoalsAndItsOwn() throws Exception {
		Machine machine = new Machine(1L, "coffee.roasting", null, "Roaster", null);
		machine.setGroup(new Group("G1"));
		// weightLoss is global with no ids, developmentTime belongs to profile 1 and firstCrack to
		// profile 2. Profile 1 should therefore get [weightLoss, developmentTime] and profile 2
		// [weightLoss, firstCrack], with the global goal listed first.
		List<Goal> goals = List.of(goal("weightLoss", true), goal("developmentTime", false, 1L), goal("firstCrack", false, 2L));
		CsarConnection connection = (CsarConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { CsarConnection.class }, (proxy, method, args) -> switch (method.getName()) {
				case "getMachine" -> machine;
				case "isGroupOnHold" -> false;
				case "getProfiles" -> List.of(new Profile(1L, "Filter"), new Profile(2L, "Espresso"));
				case "getGoals" -> goals;
				case "getCurvePredictionInterval" -> 5;
				default -> List.of();
				});
		AppModel appModel = new AppModel(new Version("1.0"));

		new DataLoader(connection, 1L, appModel).run();

		assertEquals(List.of("weightLoss", "developmentTime"), appModel.getData().getGoals().get(1L).stream().map(Goal::getName).toList());
		assertEquals(List.of("weightLoss", "firstCrack"), appModel.getData().getGoals().get(2L).stream().map(Goal::getName).toList());
		// The 5 answered by getCurvePredictionInterval is expected unchanged as the request
		// interval.
		assertEquals(5, appModel.getPreferences().getCurvePredictionRequestInterval());
	}

	/**
	 * For a global goal called with no ids, Set.of gives an empty set. It would throw on a
	 * duplicate or null id.
	 */
	private static Goal goal(String name, boolean global, Long... profiles) {
		Goal goal = new Goal();
		goal.setName(name);
		goal.setGlobal(global);
		goal.setProfiles(Set.of(profiles));
		return goal;
	}
}
