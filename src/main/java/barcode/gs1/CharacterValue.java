/*
 * Pairs one decoded character with its position; isDollar tests for '$'.
 */
package barcode.gs1;

final class CharacterValue extends ValueHolder {

  private final char character;

  CharacterValue(int position, char character) {
    super(position);
    this.character = character;
  }

  char getCharacter() {
    return character;
  }

  boolean isDollar() {
    return character == '$';
  }
}
