package co.pritavio.androidcore.model.user;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer of the current-user call; the first entry is the user.
 */
public class UserResponse {

    public List<User> users = new ArrayList<>();

}
