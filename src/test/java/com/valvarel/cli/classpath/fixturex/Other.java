package com.valvarel.cli.classpath.fixturex;

import com.valvarel.cli.classpath.fixture.Fixture;

/**
 * A class in a package whose name only starts with the fixture's.
 */
@Fixture.Marked
public class Other {
}
