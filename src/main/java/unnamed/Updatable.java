package unnamed;

// The game canvas as seen by the services it owns: GameContext is bound to it in init.
interface Updatable {
}
