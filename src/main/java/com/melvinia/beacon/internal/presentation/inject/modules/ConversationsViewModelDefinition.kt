/*
 * Wraps a ConversationsReducer in a ReducerViewModel and returns it as an ActionDispatcher. Both
 * of the reducer's dependencies are fetched from the Koin scope.
 */
package com.melvinia.beacon.internal.presentation.inject.modules

import com.melvinia.beacon.internal.presentation.mvi.legacy.ActionDispatcher
import com.melvinia.beacon.internal.presentation.mvi.legacy.ReducerViewModel
import com.melvinia.beacon.internal.presentation.ui.conversations.ConversationsReducer
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ConversationsViewModelDefinition : Function2<Scope, DefinitionParameters, ActionDispatcher> {

  /**
   * If either inferred type has no binding in the scope, scope.get() throws and the view model is
   * not built.
   */
  override fun invoke(scope: Scope, parameters: DefinitionParameters): ActionDispatcher =
    ReducerViewModel(
      ConversationsReducer(
        scope.get(),
        scope.get()
      )
    )
}
