/*
 * Returns a ReducerViewModel around a SendMessageReducer, typed as ActionDispatcher. The reducer's
 * four constructor arguments are filled from the Koin scope.
 */
package com.melvinia.beacon.internal.presentation.inject.modules

import com.melvinia.beacon.internal.presentation.mvi.legacy.ActionDispatcher
import com.melvinia.beacon.internal.presentation.mvi.legacy.ReducerViewModel
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageReducer
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SendMessageViewModelDefinition : Function2<Scope, DefinitionParameters, ActionDispatcher> {

  /**
   * The argument types are inferred from SendMessageReducer's constructor. Changing that
   * constructor's parameter types therefore changes what is looked up here without any edit to
   * this file.
   */
  override fun invoke(scope: Scope, parameters: DefinitionParameters): ActionDispatcher =
    ReducerViewModel(
      SendMessageReducer(
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get()
      )
    )
}
