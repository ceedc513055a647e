/**
 * A falling bomb: its top-left corner on the canvas
 */
class Location {
  int x;
  int y;

  /**
   * Both coordinates start at 0, the canvas's top-left corner.
   */
  Location(){
  }

  Location(int x, int y){
    this.x = x;
    this.y = y;
  }

  void tick(){
    // One frame's fall. paint() only judges a bomb while y lies in height-3..height, so the step
    // stays at 4 pixels or less and no bomb slips past that window unjudged.
    y += 4;
  }
}
