/*
 * Supplies an ActionDispatcher: a ReducerViewModel that drives a HomeReducer. The reducer's five
 * constructor arguments all come from the passed Koin scope.
 */
package com.melvinia.beacon.internal.presentation.inject.modules

import com.melvinia.beacon.internal.presentation.mvi.legacy.ActionDispatcher
import com.melvinia.beacon.internal.presentation.mvi.legacy.ReducerViewModel
import com.melvinia.beacon.internal.presentation.ui.home.HomeReducer
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object HomeViewModelDefinition : Function2<Scope, DefinitionParameters, ActionDispatcher> {

  /**
   * Every call creates a new reducer and a new view model. The definition parameters are ignored.
   */
  override fun invoke(scope: Scope, parameters: DefinitionParameters): ActionDispatcher =
    ReducerViewModel(
      HomeReducer(
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get()
      )
    )
}
