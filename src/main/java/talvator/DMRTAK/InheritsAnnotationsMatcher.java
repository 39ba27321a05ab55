/*
 * Adapts a matcher over Point into a typed matcher over annotated elements: matchesSafely hands
 * each element's getAnnotatedElement() result to the wrapped matcher, and equality, hashing and
 * toString all derive from that wrapped matcher plus the superclass state.
 */
package talvator.DMRTAK;

/** Matches elements whose inherited annotations match the given matcher. */
@EqualityPlugin.Enhance
public class InheritsAnnotationsMatcher<T extends Annotated> extends Matcher.Junction.Typed<T> {
  private final Matcher<? super Point> matcher;

  public InheritsAnnotationsMatcher(Matcher<? super Point> matcher) {
    this.matcher = matcher;
  }

  @Override
  protected boolean matchesSafely(T annotated) {
    return matcher.matches(annotated.getAnnotatedElement());
  }

  @Override
  public boolean equals(@Nullable Object o) {
    // The superclass check runs first, so a superclass mismatch returns false even before the
    // identity test; equality then needs the same runtime class and equal wrapped matchers.
    if (!super.equals(o)) {
      return false;
    }

    if (this == o) {
      return true;
    }

    if (o == null) {
      return false;
    }

    if (getClass() != o.getClass()) {
      return false;
    }

    InheritsAnnotationsMatcher<?> that = (InheritsAnnotationsMatcher<?>) o;
    if (!matcher.equals(that.matcher)) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    return 31 * super.hashCode() + matcher.hashCode();
  }

  @Override
  public String toString() {
    return "inheritsAnnotations(" + matcher + ")";
  }
}
