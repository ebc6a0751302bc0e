/*
 * Wraps a Bitbucket ApplicationUser behind the app's user interface and finds active users by
 * email address. lookupUsers passes the address to the UserService as a search filter, walks every
 * result page, and keeps only active users whose email equals the address, ignoring case.
 * lookupUser reduces that list to one user, or to null when there is no match. Equality and
 * hashing delegate to the wrapped user.
 */
package net.brilara.snotify.bitbucket.common;

import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.UserSearchRequest;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;
import com.atlassian.bitbucket.util.PageRequestImpl;
import com.atlassian.sal.api.component.ComponentLocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.mail.Address;

import net.brilara.cryptography.util.MessageUtil;
import net.brilara.snotify.atlassian.common.user.IUser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BitbucketUser implements IUser<ApplicationUser> {

  private static final Logger log = LoggerFactory.getLogger(BitbucketUser.class);

  private final ApplicationUser user;

  public static final BitbucketUser lookupUser(final Address address) {
    return lookupUser(MessageUtil.getEmail(address));
  }

  /**
   * When several active users share the address, the first one in search-result order is chosen.
   */
  public static final BitbucketUser lookupUser(final String email) {
    final List<BitbucketUser> users = lookupUsers(email);

    switch (users.size()) {
      case 0:
        log.info("No user found for email: {}", email);
        return null;
      case 1:
        return users.get(0);
      default:
        log.warn(
            "Multiple users found for email <{}>. First user found is used, but this can be unpredictable: {}",
            email, users);
        return users.get(0);
    }
  }

  public static final List<BitbucketUser> lookupUsers(final Address address) {
    return lookupUsers(MessageUtil.getEmail(address));
  }

  public static final List<BitbucketUser> lookupUsers(final String email) {
    // A null email returns an empty, immutable list without calling the service.
    if (email == null) {
      return Collections.emptyList();
    } else {
      final List<BitbucketUser> users = new ArrayList<>();
      final UserService service =
          ComponentLocator.getComponent(UserService.class);

      // The search filter only narrows the candidates; fill still compares the whole address, so
      // partial matches returned by the search are dropped.
      final UserSearchRequest userSearchReq = new UserSearchRequest.Builder().filter(email).build();
      // Requests pages of ten results starting at offset zero; fill follows each next-page request
      // until the last page.
      final PageRequest pageReq = new PageRequestImpl(0, 10);
      fill(service, userSearchReq, pageReq, email, users);

      log.debug("Found users for email <{}>: {}", email, users);
      return users;
    }
  }

  /**
   * Calls itself once per result page, adding matches to the caller's list, so the stack depth
   * grows with the number of pages.
   */
  private static final void fill(final UserService service, final UserSearchRequest userSearchReq,
      final PageRequest pageReq, final String email, final List<BitbucketUser> users) {
    final Page<ApplicationUser> page = service.search(userSearchReq, pageReq);
    for (final ApplicationUser user : page.getValues()) {
      if (email.equalsIgnoreCase(user.getEmailAddress())) {
        // Inactive users with a matching address are logged and left out of the result.
        if (user.isActive()) {
          users.add(new BitbucketUser(user));
        } else {
          log.info("User {} is inactive. It will not be considered for email encryption.", user);
        }
      }
    }
    if (!page.getIsLastPage()) {
      fill(service, userSearchReq, page.getNextPageRequest(), email, users);
    }
  }

  public BitbucketUser(final ApplicationUser user) {
    // Rejecting null here keeps user non-null for every delegating method below.
    if (user == null) {
      throw new IllegalArgumentException("User must not be null.");
    }
    this.user = user;
  }

  @Override
  public String getDisplayName() {
    return user.getDisplayName();
  }

  @Override
  public String getEmail() {
    return user.getEmailAddress();
  }

  @Override
  public ApplicationUser getActualUser() {
    return user;
  }

  @Override
  public String toString() {
    return user.toString();
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((user == null) ? 0 : user.hashCode());
    return result;
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    BitbucketUser other = (BitbucketUser) obj;
    if (user == null) {
      if (other.user != null) {
        return false;
      }
    } else if (!user.equals(other.user)) {
      return false;
    }
    return true;
  }
}
