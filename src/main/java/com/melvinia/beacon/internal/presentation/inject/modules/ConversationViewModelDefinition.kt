/*
 * Builds an ActionDispatcher for Koin by wrapping a ConversationReducer in a ReducerViewModel. The
 * reducer's six constructor arguments are all resolved from the given scope.
 */
package com.melvinia.beacon.internal.presentation.inject.modules

import com.melvinia.beacon.internal.presentation.mvi.legacy.ActionDispatcher
import com.melvinia.beacon.internal.presentation.mvi.legacy.ReducerViewModel
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationReducer
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ConversationViewModelDefinition : Function2<Scope, DefinitionParameters, ActionDispatcher> {
  /**
   * Each scope.get() infers its type from the matching ConversationReducer constructor parameter.
   * The parameters argument is never read, so callers cannot pass values in.
   */
  override fun invoke(scope: Scope, parameters: DefinitionParameters): ActionDispatcher =
    ReducerViewModel(
      ConversationReducer(
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get()
      )
    )
}
