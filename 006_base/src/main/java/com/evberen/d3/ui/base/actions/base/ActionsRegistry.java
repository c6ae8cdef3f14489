package com.evberen.d3.ui.base.actions.base;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.inject.Injector;
import com.evberen.common.core.services.model.project.events.ProjectClosedListener;
import com.evberen.common.core.services.model.project.events.ProjectClosingListener;
import com.evberen.common.core.services.model.project.events.ProjectCreatedListener;
import com.evberen.common.utils.CollectionUtils;
import com.evberen.common.utils.ReflectionUtils;
import com.evberen.common.utils.events.EventsService;
import com.evberen.d3.ui.base.components.d3viewer.actions.ViewerAction;
import com.evberen.d3.ui.base.model.Shortcut;
import com.evberen.d3.ui.base.services.ShortcutService;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.binding.StringBinding;
import javafx.beans.binding.When;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang3.ArrayUtils;
import org.controlsfx.control.action.ActionUtils;
import org.reflections.Reflections;
import org.reflections.scanners.SubTypesScanner;
import org.reflections.util.ClasspathHelper;
import org.reflections.util.ConfigurationBuilder;
import org.reflections.util.FilterBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for managing all registered actions in the application.
 * 
 */
@Singleton
public final class ActionsRegistry
{
	private static final Logger LOGGER = LoggerFactory.getLogger(ActionsRegistry.class);

	private static final String[] GLOBAL_ACTIONS_PACKAGES = { "com.evberen.d3.ui.base.actions", "com.evberen.d3.ui.actions" };

	@Inject
	private Injector injector;

	@Inject
	private EventsService eventsService;

	@Inject
	private ShortcutService shortcutService;

	/**
	 * Keyed by each instance's runtime class, so a class can hold several instances (one-shot
	 * actions); getAction throws if more than one is stored under the requested class.
	 */
	private ListMultimap<Class<? extends D3Action>, AbstractD3Action> registeredActions = ArrayListMultimap.create();

	/**
	 * After a project is created, project-dependent actions first attach to the new model and then
	 * recompute their disabled state, so the state is evaluated against the attached model.
	 */
	private ProjectCreatedListener projectCreatedListener = () -> 
	{
		for (AbstractD3Action action : registeredActions.values())
		{
			if (action.isProjectDependentAction())
			{
				action.attachModel();
				action.refreshDisabled();
			}
		}
	};

	/**
	 * Detaching happens on closing, while the project model is still there; the disabled state is
	 * refreshed only after the close completes.
	 */
	private ProjectClosingListener projectClosingListener = () -> 
	{
		for (AbstractD3Action action : registeredActions.values())
		{
			if (action.isProjectDependentAction())
			{
				action.detachModel();
			}
		}
	};

	/**
	 * Viewer actions are reset on every close, whether or not they are project-dependent.
	 */
	private ProjectClosedListener projectClosedListener = () -> 
	{
		for (AbstractD3Action action : registeredActions.values())
		{
			if (action.isProjectDependentAction())
			{
				action.refreshDisabled();
			}
			if (action instanceof ViewerAction)
			{
				((ViewerAction) action).reset();
			}
		}
	};

	/**
	 * Binds a MenuItem to the specified action type.
	 * 
	 * @param menuItem
	 *            the MenuItem to be added to the binding
	 * @param action
	 *            the type of action corresponding to the MenuItem appearance
	 */
	public <T extends AbstractD3Action> void bindAction(MenuItem menuItem, Class<T> action)
	{
		T actionInstance = getAction(action);
		ActionUtils.configureMenuItem(actionInstance, menuItem);
	}

	/**
	 * Binds a MenuItem to the specified action type and sets a custom text to the item.
	 * 
	 * @param menuItem
	 *            the MenuItem to be added to the binding
	 * @param action
	 *            the type of action corresponding to the MenuItem appearance
	 * @param text
	 *            the custom text to be set to the MenuItem
	 */
	public <T extends AbstractD3Action> void bindAction(MenuItem menuItem, Class<T> action, String text)
	{
		T actionInstance = getAction(action);
		ActionUtils.configureMenuItem(actionInstance, menuItem);
		// configureMenuItem binds the text to the action; it must be unbound first, or setText
		// fails on a bound property.
		menuItem.textProperty().unbind();
		menuItem.setText(text);
	}

	/**
	 * Binds a MenuItem to the given one-shot action instance.
	 * 
	 * @param menuItem
	 *            the MenuItem to be added to the binding
	 * @param actionInstance
	 *            the one-shot action instance
	 */
	public <T extends AbstractD3Action> void bindAction(MenuItem menuItem, T actionInstance)
	{
		ActionUtils.configureMenuItem(actionInstance, menuItem);
	}

	/**
	 * Binds a Button to the specified action type.
	 * 
	 * @param button
	 *            the ButtonBase to be bound to
	 * @param action
	 *            the type of action corresponding to the Button appearance
	 */
	public <T extends AbstractD3Action> void bindAction(ButtonBase button, Class<T> action)
	{
		T actionInstance = getAction(action);
		ActionUtils.configureButton(actionInstance, button);
	}

	/**
	 * Binds a Button to the specified action type and sets a custom text to the item.
	 * 
	 * @param button
	 *            the ButtonBase to be bound to
	 * @param action
	 *            the type of action corresponding to the Button appearance
	 * @param text
	 *            the custom text to be set to the Button
	 */
	public <T extends AbstractD3Action> void bindAction(ButtonBase button, Class<T> action, String text)
	{
		T actionInstance = getAction(action);
		ActionUtils.configureButton(actionInstance, button);
		// Unbinding comes before setText, because the button text was bound to the action by
		// configureButton.
		button.textProperty().unbind();
		button.setText(text);
	}

	/**
	 * Binds a ToggleButton to the specified action type.
	 * 
	 * @param button
	 *            the ToggleButton to be added to the binding
	 * @param action
	 *            the type of action corresponding to the ToggleButton appearance
	 */
	public <T extends AbstractD3Action> void bindAction(ToggleButton button, Class<T> action)
	{
		T actionInstance = getAction(action);
		ActionUtils.configureButton(actionInstance, button);

		if (actionInstance instanceof AbstractUserToolAction)
		{
			AbstractUserToolAction toolAction = (AbstractUserToolAction) actionInstance;
			// Bidirectional, so toggling the button activates the tool and activating the tool in
			// code updates the button.
			button.selectedProperty().bindBidirectional(toolAction.activatedProperty());
		}
	}

	/**
	 * Binds a ToggleButton to the given one-shot action instance.
	 * 
	 * @param button
	 *            the ToggleButton to be added to the binding
	 * @param actionInstance
	 *            the one-shot action instance
	 */
	public <T extends AbstractD3Action> void bindAction(ToggleButton button, T actionInstance)
	{
		ActionUtils.configureButton(actionInstance, button);

		if (actionInstance instanceof AbstractUserToolAction)
		{
			AbstractUserToolAction toolAction = (AbstractUserToolAction) actionInstance;
			button.selectedProperty().bindBidirectional(toolAction.activatedProperty());
		}
	}

	/**
	 * Registers the given one-shot action instance and binds a ButtonBase to it.
	 * 
	 * @param button
	 *            the ButtonBase to be added to the binding
	 * @param actionInstance
	 *            the one-shot action instance
	 */
	public <T extends AbstractD3Action> void bindAction(ButtonBase button, T actionInstance)
	{
		// Unlike the other instance overloads, this one also enlists the instance (unless it is
		// already enlisted), keyed by its runtime class, but it skips configure and shortcut lookup.
		if (!registeredActions.containsEntry(actionInstance.getClass(), actionInstance))
		{
			registeredActions.put(actionInstance.getClass(), actionInstance);
		}
		ActionUtils.configureButton(actionInstance, button);
	}

	public <T extends AbstractD3Action> void bindAction(Tab tab, Class<T> actionClass)
	{
		final T action = getAction(actionClass);
		// This check runs after getAction, so a null class fails inside getAction first; a class
		// with no registered instance gives a null action, and the bindings then fail on it.
		if (actionClass == null)
		{
			throw new NullPointerException("Action can not be null");
		}
		else
		{
			tab.textProperty().bind(action.textProperty());
			tab.graphicProperty().bind(action.graphicProperty());
			tab.disableProperty().bind(action.disabledProperty());
			tab.tooltipProperty().bind(new ObjectBinding<Tooltip>()
			{
				private Tooltip tooltip = new Tooltip();
				// The tooltip shows the long text, or falls back to the short text when the long
				// text is empty.
				private StringBinding textBinding = new When(action.longTextProperty().isEmpty()).then(action.textProperty()).otherwise(action.longTextProperty());

				{
					super.bind(textBinding);
					tooltip.textProperty().bind(textBinding);
				}

				@Override
				protected Tooltip computeValue()
				{
					String longText = textBinding.get();
					// A null tooltip is returned when both texts are empty, so the tab shows no
					// empty tooltip.
					return (longText == null || textBinding.get().isEmpty()) ? null : tooltip;
				}

				@Override
				public void removeListener(InvalidationListener listener)
				{
					super.removeListener(listener);
					// Unbinding is tied to listener removal, so the tooltip stops tracking the
					// action once the tab drops this binding.
					super.unbind(action.longTextProperty());
					tooltip.textProperty().unbind();
				}
			});
			// Selecting the tab performs the action; deselecting does nothing.
			tab.setOnSelectionChanged(e -> 
			{
				if (tab.isSelected())
				{
					action.performAction();
				}
			});
		}
	}

	/**
	 * Unbinds the specified MenuItem from action binding.
	 * 
	 * @param menuItem
	 *            the MenuItem to be added to the unbinding
	 */
	public <T extends AbstractD3Action> void unbindAction(MenuItem menuItem)
	{
		ActionUtils.unconfigureMenuItem(menuItem);
	}

	/**
	 * Unbinds the specified ButtonBase from action binding.
	 * 
	 * @param button
	 *            the ButtonBase to be added to the unbinding
	 */
	public <T extends AbstractD3Action> void unbindAction(ButtonBase button)
	{
		ActionUtils.unconfigureButton(button);
	}

	/**
	 * Discovers all registered actions in the application and make them available for
	 * later use.
	 */
	public void loadActions()
	{
		LOGGER.info("Initializing D3 user actions...");

		// Dispose previously loaded actions
		clearActions();

		try
		{
			// Packages in one class-path root are found by each scan of that root; each class
			// is loaded once.
			Set<Class<?>> loaded = new HashSet<>();
			// Traverse all actions packages in the application as defined
			// by GLOBAL_ACTIONS_PACKAGES constant.
			for (String actionPackage : GLOBAL_ACTIONS_PACKAGES)
			{
				// Each package is scanned on its own, and only .class resources are included.
				Reflections reflections = new Reflections(new ConfigurationBuilder().setUrls(ClasspathHelper.forPackage(actionPackage))
																					.setScanners(new SubTypesScanner())
																					.filterInputsBy(new FilterBuilder().include(".*\\.class")));

				Set<Class<? extends AbstractD3Action>> list = reflections.getSubTypesOf(AbstractD3Action.class);
				for (Class<? extends AbstractD3Action> actionClass : list)
				{
					// Abstract subclasses are found by the scan but cannot be instantiated, so
					// they are skipped.
					if (!Modifier.isAbstract(actionClass.getModifiers()) && loaded.add(actionClass))
					{
						LOGGER.trace("Loading {}...", actionClass);

						// For actions which are allowed to be reinitialized
						// in runtime, it is needed to have a default constructor
						if (ReflectionUtils.hasDefaultConstructor(actionClass))
						{
							// Created through Guice, so members are injected before configure runs
							// in registerAction.
							AbstractD3Action action = injector.getInstance(actionClass);
							registerAction(action);
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			// A failure stops the rest of the scan, but actions already registered stay, and
			// listeners are still registered below.
			LOGGER.error("Failed to load actions!!!", ex);
		}

		// clearActions unregistered the listeners first, so calling loadActions again never adds
		// the same listener twice.
		registerListeners();

		LOGGER.info("Initializing D3 user actions completed.");
	}

	/**
	 * Creates a one shot functionality for the specified action type. It's up to the
	 * user to keep the reference to the action if needed.
	 * 
	 * @param <T>
	 *            type of the action
	 * @param actionClass
	 *            the action class to get the instance of
	 * @return the created action
	 */
	public <T extends AbstractD3Action> T createOneShotAction(Class<T> actionClass, String actionId)
	{
		LOGGER.trace("Loading {}...", actionClass);

		// Create a new instance
		try
		{
			// One-shot actions need a public constructor that takes the action id; without it
			// getConstructor throws NoSuchMethodException, which ends in the RuntimeException
			// below.
			Constructor<T> constructor = actionClass.getConstructor(String.class);
			if (constructor != null)
			{
				T action = constructor.newInstance(actionId);
				// The instance is built outside Guice, so members are injected by hand before
				// configure uses them.
				injector.injectMembers(action);

				// Make the action instance as a registered action for the given action id
				registerAction(action);

				// Refreshed at once because a one-shot action is created outside the project
				// lifecycle events.
				action.refreshDisabled();

				return action;
			}
			else
			{
				LOGGER.error("No corresponding constructor has been found!!!");
			}
		}
		catch (InstantiationException | InvocationTargetException | NoSuchMethodException | IllegalAccessException e)
		{
			LOGGER.error("Cannot create one shot action!!!", e);
		}

		// Reached on every failure path, so callers never get null.
		throw new RuntimeException("Failed to create one-shot action!!!");
	}

	public void disposeOneShotAction(String actionId)
	{
		// Only the first action with that id is removed; an unknown id is ignored.
		unregisterAction(actionId);
	}

	/**
	 * Returns an action instance of the given action class. There can be only one
	 * instance of the requested action class, otherwise an exception is thrown.
	 * 
	 * @param <T>
	 *            type of the action
	 * @param clazz
	 *            the action class to get the instance of
	 * @return the instance corresponding to the given class
	 */
	@SuppressWarnings("unchecked")
	public <T extends D3Action> T getAction(Class<T> clazz)
	{
		// Lookup is by exact class; subclass instances are stored under their own class and are
		// not returned. An empty list gives the first item of an empty list.
		List<T> list = (List<T>) (List<?>) registeredActions.get(clazz);
		if (list.size() > 1)
		{
			throw new IllegalArgumentException("Action has multiple instances. Use getActions method instead!");
		}

		return CollectionUtils.getFirstItem(list);
	}

	/**
	 * Returns all action instances of the given action class.
	 * 
	 * @param <T>
	 *            type of the action
	 * @param clazz
	 *            the action class to get the instances of
	 * @return the instances corresponding to the given class
	 */
	@SuppressWarnings("unchecked")
	public <T extends D3Action> List<T> getActions(Class<T> clazz)
	{
		List<T> result = (List<T>) (List<?>) registeredActions.get(clazz);

		return result;
	}

	/**
	 * Returns an action from the global actions map which corresponds to the given actionId.
	 * 
	 * @param actionId
	 *            the id of the action to be returned
	 * @return the action or null, if no action was found
	 */
	@SuppressWarnings("unchecked")
	public <T extends D3Action> T findAction(String actionId)
	{
		for (AbstractD3Action actionInstance : registeredActions.values())
		{
			// Every registered action must have a non-null id, or this comparison throws. The
			// first match in multimap order wins.
			if (actionInstance.getActionId().equals(actionId))
			{
				return (T) actionInstance;
			}
		}
		return null;
	}

	/**
	 * Disables all registered actions except actions specified as exceptions.
	 * 
	 * @param exclude
	 *            a list of actions which must not get disabled
	 */
	public void disableAllActions(Class<? extends D3Action>[] exclude)
	{
		for (AbstractD3Action action : registeredActions.values())
		{
			// Exclusion matches the exact runtime class only, not subclasses.
			if (!ArrayUtils.contains(exclude, action.getClass()))
			{
				action.setDisabled(true);
			}
		}
	}

	/**
	 * Re-evaluates the disabled state of all registered actions.
	 */
	public void evaluateDisableAllActions()
	{
		for (AbstractD3Action action : registeredActions.values())
		{
			action.refreshDisabled();
		}
	}

	/**
	 * Disposes all previously loaded actions (called before reloading the actions).
	 * This call does not necessarily removes all actions corresponding UI items. If
	 * needed, then any untracked actions should be manually disengaged.
	 */
	private void clearActions()
	{
		if (!registeredActions.isEmpty())
		{
			LOGGER.info("Clearing all registered actions.");

			registeredActions.clear();
		}

		// Listeners are unregistered even when no actions were registered.
		unregisterListeners();
	}

	/**
	 * Registers a new action at the application's Actions Registry.
	 * 
	 * @param action
	 *            the action to register
	 */
	private <T extends AbstractD3Action> void registerAction(T action)
	{
		// Step 0 - configure action
		action.configure();

		// Step 1 - update corresponding shortcut
		Shortcut shortcut = shortcutService.getActionShortcut(action);
		if (shortcut != null)
		{
			shortcut.setAction(action);
		}

		// Step 2 - enlist the action
		registeredActions.put(action.getClass(), action);
	}

	private <T extends AbstractD3Action> void unregisterAction(T action)
	{
		// Removes only this exact instance, leaving other instances of the same class.
		registeredActions.remove(action.getClass(), action);
	}

	private <T extends AbstractD3Action> void unregisterAction(String actionId)
	{
		T actionToRemove = findAction(actionId);
		if (actionToRemove != null)
		{
			unregisterAction(actionToRemove);
		}
	}

	private void registerListeners()
	{
		eventsService.registerEventHandler(projectCreatedListener);
		eventsService.registerEventHandler(projectClosingListener);
		eventsService.registerEventHandler(projectClosedListener);
	}

	private void unregisterListeners()
	{
		eventsService.unregisterEventHandler(projectCreatedListener);
		eventsService.unregisterEventHandler(projectClosingListener);
		eventsService.unregisterEventHandler(projectClosedListener);
	}
}
