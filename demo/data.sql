-- A little demo data: four pages, their objects, and a user allowed to see the protected page.
insert into p_mime_types (id, name, value) values (1, 'HTML', 'text/html');
insert into p_objects (id, name, code, type_id, compression, tag) values
 (1, 'Header', 'header', 1, 'N', '<h1>Portal demo</h1>
'),
 (2, 'Welcome', 'welcome', 1, 'Y', '<p>Instance $currentInstance(), page $currentPage(), 2 + 3 * 4 = $toString(2 + 3 * 4).</p>
<ul>
 <li><a href="$pageURL(2)">A Groovy page</a></li>
 <li><a href="$pageURL(3)">Log in</a></li>
 <li><a href="$pageURL(4)">The protected page</a></li>
</ul>
'),
 (3, 'Hello Groovy', 'HelloGroovy', 101, 'N', 'println "<p>Hello from Groovy in ${palio.currentInstance()}</p>"
'),
 (4, 'Secret', 'secret', 1, 'N', '<p>This page is protected: only members see it.</p>
'),
 (5, 'Login', 'Login', 101, 'N', 'import palio.Instance
import palio.pelements.PUser
def current = Instance.getCurrent()
current.createSession(new PUser(current.getInstance(), 1L))
println "<p>Logged in as demo. <a href=\"${page.pageURL(4L)}\">The protected page</a></p>"
');
insert into p_pages (id, name, code, p_object_id_header, p_object_id_body, p_mime_type_id, is_protected) values
 (1, 'Index', 'index', 1, 2, 1, 'N'),
 (2, 'Groovy', 'groovy', 1, 3, 1, 'N'),
 (3, 'Login', 'login', 1, 5, 1, 'N'),
 (4, 'Secret', 'secret', 1, 4, 1, 'Y');
insert into p_privs (id, name) values (1, 'secret');
insert into p_pages_privs (p_page_id, p_priv_id) values (4, 1);
insert into p_roles (id, name) values (1, 'member');
insert into p_privs_roles (p_priv_id, p_role_id) values (1, 1);
insert into p_users_roles (user_id, role_id) values (1, 1);
-- A designer who may edit the portal through the designer port.
insert into ds_users (id, login, password, locked) values (1, 'designer', 'designer', 'N');
insert into ds_roles (id, ds_user_id, system_id) values (1, 1, 'designer');
