/*
 * Target picking over EntityList. findNearest gathers entities in reach of the controlled entity,
 * sorts them and cycles the selection through them. filterTarget decides by type whether an entity
 * may be targeted, and Entity.tick also calls it when enabling nearby entities.
 */
package unnamed;

public final class TargetFinder extends ShellSorter {
  public final Panel findNearest(Panel selectedEntity) {
    // An entity counts when its distance plus distanceBias is below GameSettings.stopDistance.
    int maxDistance = GameSettings.stopDistance;
    int found = -1;
    Entity player;
    int playerY = (player = (Entity) GameMidlet.instance.getControlledEntity())
        .getHeight();

    int total = EntityList.entities.size();
    int used = 0;
    // pairs holds (distance, index) for each candidate, so used ends at twice the candidate count.
    int[] pairs = new int[EntityList.entities.size() << 1];
    int selectedIndex = -1;
    for (int i = 0; i < total; i++) {
      Entity entity;
      if ((entity = (Entity) EntityList.entities
          .elementAt(i)) != GameMidlet.instance
          .getControlledEntity()) {
        if (!(entity instanceof Marker)) {
          // The selected entity's index is recorded even when it falls out of reach. It is then
          // absent from pairs, so the nearest is chosen.
          if (entity == selectedEntity) selectedIndex = i;
          int distance;
          if ((distance = Geometry.distance(player.getWidth(),
              playerY,
              entity.getWidth(),
              entity.getHeight())
                  + entity.distanceBias) < maxDistance
              && filterTarget(entity) != null) {
            pairs[used++] = distance;
            pairs[used++] = i;
          }
        }
      }
    }
    int candidates;

    if ((candidates = used >> 1) > 0) {
      shellSort(pairs, candidates);
      if (selectedIndex != -1) {
        // pick the entry after the selected one, wrapping to the nearest
        found = pairs[1];
        for (int i = 0; i < used; i += 2) {
          if (pairs[i + 1] == selectedIndex) {
            if (i >> 1 < candidates - 1) found = pairs[i + 3];
            else found = pairs[1];
            break;
          }
        }
      }
      else found = pairs[1];
    }
    // Returns null when no entity passed the reach and filter checks.
    if (found == -1) return null;
    else return (Entity) EntityList.entities.elementAt(found);
  }

  public static Panel filterTarget(Panel marker) {
    Entity entity;
    // Returns the entity itself when it is targetable, else null. Null or inactive entities are
    // rejected first. Types 1, 33 and 35 dereference Player.current, which must be set.
    if ((entity = (Entity) marker) == null
        || !entity.active) {
      return null;
    }
    else {
      switch (entity.getType()) {
        case 1:
          if (Player.current.getSelectedIndex() == entity
              .getSelectedIndex()
              && Player.current.getHoverIndex() == entity
              .getHoverIndex()) {
            // A selector that is both done and blocked is not offered.
            if (entity.done && entity.blocked) {
              return null;
            }
            return entity;
          }
          else return null;
        case 33:
          if (Player.current.getSelectedIndex() == entity
              .getSelectedIndex()
              && Player.current.getHoverIndex() == entity
              .getHoverIndex()) {
            return entity;
          }
          else return null;
        case 35:
          if (Player.current.getSelectedIndex() == entity
              .getSelectedIndex()
              && Player.current.getHoverIndex() == entity
              .getHoverIndex()) {
            // The entity the player currently occupies is not offered.
            if (Player.current.occupant == entity) {
              return null;
            }
            else return entity;
          }
          else return null;
        case 2:
          // Zero charges or a done flag rejects the entity.
          if (entity.charges == 0 || entity.done) {
            return null;
          }
          else {
            return entity;
          }
        case 7:
          short[] tokens;
          // Each token other than -1 needs a Feedback entry whose category is neither 0 nor 2. One
          // failure rejects the group, while an empty array accepts it.
          if ((tokens = ((ItemGroup) entity).itemIds) == null)
            return null;
          Entity result = entity;
          for (int t = 0; t < tokens.length; t++) {
            Feedback feedback;
            switch (tokens[t]) {
              case -1:
                break;
              default:
                if ((feedback = Feedback
                    .find(tokens[t], false)) == null
                    || feedback.category == 2
                    || feedback.category == 0) {
                  result = null;
                }
            }
          }
          return result;
        default:
          // Types without a rule are always accepted once active.
          return entity;
      }
    }
  }
}
