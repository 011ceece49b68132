// Stand-in for the server API (not the real one): only what GracePlugin and the console server call.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface LivingEntity extends Entity, ProjectileSource {
}
