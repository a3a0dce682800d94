package com.obdetix.mservices.ui

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import androidx.lifecycle.M_2
import androidx.lifecycle.ViewModelProvider
import appcompat.CompatActivity
import appcompat.ContextListener
import appcompat.DelegateStateProvider
import appcontext.ContextProvider
import com.obdetix.mservices.App
import com.obdetix.mservices.R
import components.ComponentHolder
import compose.ContentDefaults
import entrypoints.EntryPointLookup
import handle.StateHandleHolder
import injection.ActivityComponentImpl
import java.util.Objects
import managers.ComponentManager
import managers.RetainedComponentViewModel
import platform.ComposeHostView
import registry.KeyedRegistry
import registry.ModelProvider
import runtime.ComposableBlock
import savedstate.ViewTreeOwners
import screens.MainContent
import viewmodel.ActivityEntryPoint
import viewmodel.ComponentViewModelFactory
import viewmodel.InjectingViewModelFactory
import windowing.WindowInsetsHelper

class MainActivity : CompatActivity(), ComponentHolder {

    /**
     * Registered in the constructor so the provider exists before saved state is restored.
     */
    init {
        (savedStateController.registry as KeyedRegistry).registerProvider(
            "androidx:appcompat",
            DelegateStateProvider(this)
        )
        addOnContextAvailableListener(ContextListener(this, 0))
    }

    var handleHolder: StateHandleHolder? = null

    @Volatile
    var activityComponentManager: ComponentManager? = null

    val componentManagerLock: Any = Any()

    var injected = false

    init {
        // Added after the listener with 0, so it runs after that one.
        addOnContextAvailableListener(ContextListener(this, 1))
    }

    override fun generatedComponent(): Any {
        return componentManager().generatedComponent()
    }

    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() {
            val factory = lazyDefaultFactory.value
            val component = EntryPointLookup.get(
                ActivityEntryPoint::class.java,
                this
            ) as ActivityComponentImpl
            val keys = component.viewModelKeys()
            val builder = KeyedRegistry(9, component.singleton, component.retained)
            return InjectingViewModelFactory(keys, Objects.requireNonNull(factory), builder)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        setupViewModel(savedInstanceState)

        WindowInsetsHelper.setDecorFitsSystemWindows(this.window, false)
        this.createNotificationChannel()

        val content = ComposableBlock(MainContent(this, 0), true, -327469718)
        // Reuse an already attached compose host, otherwise attach a new one with its view-tree owners
        val childView = window.decorView.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        val existingView = childView as? ComposeHostView
        if (existingView != null) {
            existingView.setParentCompositionContext(null)
            existingView.setContent(content)
            return
        }
        val composeView = ComposeHostView(this)
        composeView.setParentCompositionContext(null)
        composeView.setContent(content)
        val decorView = window.decorView
        // Each owner is attached only when none is set yet, so owners that are already present are
        // not replaced.
        if (M_2.e(decorView) == null) {
            M_2.i(decorView, this)
        }
        if (M_2.f(decorView) == null) {
            decorView.setTag(R.id.view_tree_view_model_store_owner, this)
        }
        if (ViewTreeOwners.findSavedStateOwner(decorView) == null) {
            decorView.setTag(R.id.view_tree_saved_state_registry_owner, this)
        }
        setContentView(composeView, ContentDefaults.layoutParams)
    }

    private fun createNotificationChannel() {
        val contextModule = (application as App).appComponent.contextModule
        val context: Context = ContextProvider.provideContext(contextModule)
        val id = "1002"
        val name = "Default Channel"
        val descriptionText = "Default Channel for Notifications"
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        // This runs on every onCreate; re-creating an existing channel id updates its name and
        // description but keeps the importance the user chose.
        val mChannel = NotificationChannel(
            id, name, importance
        )
        mChannel.description = descriptionText
        val notificationManager = context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(mChannel)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the extras handed to the holder so they are not held after this activity is
        // destroyed.
        handleHolder?.extras = null
    }

    fun componentManager(): ComponentManager {
        // The @Volatile field with a second check under the lock ensures only one manager is
        // created even when threads race.
        if (activityComponentManager == null) {
            synchronized(componentManagerLock) {
                if (activityComponentManager == null) {
                    activityComponentManager = ComponentManager(this, 0)
                }
            }
        }
        return activityComponentManager!!
    }

    // Fetches the retained state-handle holder and seeds it with the creation extras on first use
    fun setupViewModel(bundle: Bundle?) {
        // The superclass onCreate runs here rather than in onCreate, so this call must stay first
        // in onCreate, before any window or content setup.
        super.onCreate(bundle)
        if (application is ComponentHolder) {
            val retainedManager = componentManager().peer as ComponentManager
            val owner = retainedManager.owner
            val activity = retainedManager.peer as MainActivity
            val factory = ComponentViewModelFactory(1, activity)
            val store = owner.viewModelStore
            val extras = owner.defaultViewModelCreationExtras
            val provider = ModelProvider(store, factory, extras)
            val modelClass = RetainedComponentViewModel::class
            val qualifiedName = modelClass.qualifiedName
            if (qualifiedName == null) {
                throw IllegalArgumentException("Local and anonymous classes can not be ViewModels")
            }
            // This key has the same form as the provider's default key, so the same instance is
            // returned wherever that class is fetched by default.
            val holder = provider.get(
                modelClass,
                "androidx.lifecycle.ViewModelProvider.DefaultKey:$qualifiedName"
            ).handleHolder
            handleHolder = holder
            // The holder lives in the view model store, so it is seeded only when its extras are
            // still null; later creations keep the first extras.
            if (holder.extras == null) {
                holder.extras = defaultViewModelCreationExtras
                return
            }
        }
    }
}
