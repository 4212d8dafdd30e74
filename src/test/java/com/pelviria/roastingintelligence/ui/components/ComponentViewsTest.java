/*
 * Builds each listed view and checks that every field marked @FXML on its class or on any
 * superclass holds a node once the view exists. A view whose markup lacks an element its
 * controller binds therefore fails, and the failure names that field. Each view class gets its own
 * dynamic test, and its instance comes from the public constructor with the fewest parameters. The
 * preferences window is checked apart from the others: its FXML is loaded first, and then each
 * page its controller hands out is checked.
 */
package com.pelviria.roastingintelligence.ui.components;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.pelviria.roastingintelligence.ui.FxThread;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.chart.MouseCoordinatesPane;
import com.pelviria.roastingintelligence.ui.layout.AlarmsSidebar;
import com.pelviria.roastingintelligence.ui.layout.BetweenBatchPanel;
import com.pelviria.roastingintelligence.ui.layout.CommentsCustomizationTable;
import com.pelviria.roastingintelligence.ui.layout.CommentsGrid;
import com.pelviria.roastingintelligence.ui.layout.CommentsPanel;
import com.pelviria.roastingintelligence.ui.layout.FinishPanel;
import com.pelviria.roastingintelligence.ui.layout.PreferencesWindowController;
import com.pelviria.roastingintelligence.ui.layout.PreparationPanel;
import com.pelviria.roastingintelligence.ui.layout.ProductionSidebar;
import com.pelviria.roastingintelligence.ui.layout.QualityPanel;
import com.pelviria.roastingintelligence.ui.layout.ReferenceChartPanel;
import com.pelviria.roastingintelligence.ui.layout.StatisticsPanel;
import com.pelviria.roastingintelligence.ui.layout.SupportSidebar;
import com.pelviria.roastingintelligence.ui.layout.TasksPanel;
import com.pelviria.roastingintelligence.ui.layout.preferences.ChartPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.ConfigurationPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.GeneralPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.InterfacePreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.LabelsPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.RorPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.SmartPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.UnitsPreferencesPage;
import com.pelviria.roastingintelligence.ui.util.DelegatingBuilderFactory;
import com.pelviria.roastingintelligence.ui.whatsnew.WhatsNewPane;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestFactory;
import org.pelviria.roastingintelligence.util.Messages;

class ComponentViewsTest {

	@BeforeAll
	static void loadApplicationProperties() throws Exception {
		// the program puts its application properties (version, base URL of links) into the system properties at start
		System.getProperties().load(ComponentViewsTest.class.getResourceAsStream("/application.properties"));
	}

	/**
	 * Each view becomes its own dynamic test named after the class's simple name. One failing view
	 * does not hide the others, and the report shows which view lost a binding.
	 */
	@TestFactory
	Stream<DynamicTest> everyViewLoadsWithTheNodesItsControllerBinds() {
		// Views from the components package share one list with layout, what's-new and chart
		// views, so adding a class here is all it takes to cover it.
		return Stream.of(AlarmEditor.class, AlarmLabel.class, AlarmsSidebarFooterPanel.class, AlarmsSidebarInfoPanel.class,
				ChannelConfigurationPanel.class, ChannelStatusLabel.class, ComboBoxHighlight.class, CommentEditor.class,
				ControlSlider.class, ControlToggleBar.class, DragAndDropLabelEditor.class, EmptyStateList.class,
				FlickPredictionPanel.class, FormComponent.class, HintsFooterElement.class, InfoBox.class,
				KeyCodeCombinationLabel.class, MeasureEditor.class, MessageBox.class, PercentageLabel.class,
				PredictionPanel.class, ProductionEditor.class, ProductionErrorLabel.class, ProductionLabel.class,
				RandomShortcutPane.class, ReferenceInfoPanel.class, RoastInfoPanel.class, SeparatorHeading.class,
				SliderButton.class, StatusDot.class, TaskEditor.class, TaskLabel.class, TimeEditor.class, TimerLabel.class,
				ToggleSwitch.class, TriggeredAlarmLabel.class, UserPanel.class,
				AlarmsSidebar.class, BetweenBatchPanel.class, CommentsCustomizationTable.class, CommentsGrid.class,
				CommentsPanel.class, FinishPanel.class, PreparationPanel.class, ProductionSidebar.class, QualityPanel.class,
				ReferenceChartPanel.class, StatisticsPanel.class, SupportSidebar.class, TasksPanel.class,
				WhatsNewPane.class, MouseCoordinatesPane.class)
				.map(type -> DynamicTest.dynamicTest(type.getSimpleName(), () -> assertBound(FxThread.call(() -> create(type)))));
	}

	@Test
	void preferencesWindowLoadsEveryPageWithTheNodesItBinds() throws Exception {
		// the pages look each other up through the window's controller, so they are created inside it
		FXMLLoader loader = new FXMLLoader(PreferencesWindowController.class.getResource("PreferencesWindow.fxml"),
				new JavaFxUtil.FailSafeResourceBundle(Messages.getBundle()));
		// The builder factory must be set before load, because FXMLLoader consults it while it
		// creates the elements.
		loader.setBuilderFactory(new DelegatingBuilderFactory());
		FxThread.call(loader::load);
		// getController only returns the controller after load has run, which is why this line
		// follows the call above.
		PreferencesWindowController controller = loader.getController();
		assertBound(controller);
		// Each page is checked on the instance the window controller holds, not on a freshly built
		// one.
		for (Class<? extends Node> page : List.of(ChartPreferencesPage.class, ConfigurationPreferencesPage.class,
				GeneralPreferencesPage.class, InterfacePreferencesPage.class, LabelsPreferencesPage.class,
				RorPreferencesPage.class, SmartPreferencesPage.class, UnitsPreferencesPage.class)) {
			// requireNonNull with the page's simple name makes a page the controller does not
			// return fail under that name. Without it, the failure would be an unlabelled
			// NullPointerException inside assertBound.
			assertBound(Objects.requireNonNull(controller.getPage(page), page.getSimpleName()));
		}
	}

	/**
	 * Makes an instance of a view class from placeholder arguments, so a no-argument constructor
	 * wins whenever one exists.
	 */
	private static Object create(Class<?> type) throws Exception {
		// A class with no public constructor ends the test here with NoSuchElementException from
		// orElseThrow.
		Constructor<?> constructor = Arrays.stream(type.getConstructors())
				.min(Comparator.comparingInt(Constructor::getParameterCount)).orElseThrow();
		// int parameters receive 0 and every other parameter receives null; for example, a
		// (String, int) constructor is called with (null, 0). The boxed 0 is unboxed by
		// newInstance for the int slot.
		return constructor.newInstance(Arrays.stream(constructor.getParameterTypes()).map(p -> p == int.class ? 0 : null).toArray());
	}

	private static void assertBound(Object component) throws IllegalAccessException {
		// Walks from the runtime class up through each superclass and stops before Object, so
		// bindings declared in a shared base view are checked too.
		for (Class<?> type = component.getClass(); type != Object.class; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				if (field.isAnnotationPresent(FXML.class)) {
					// @FXML fields may be private, and without setAccessible the get below would
					// throw IllegalAccessException.
					field.setAccessible(true);
					assertNotNull(field.get(component), type.getSimpleName() + "." + field.getName());
				}
			}
		}
	}
}
