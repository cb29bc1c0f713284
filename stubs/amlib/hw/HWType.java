// Stand-in for the amlib card-reader library (amlib.hw), which no registry here serves: the kinds of
// link a reader can be on.
package amlib.hw;

public enum HWType {
    eUSB
}
